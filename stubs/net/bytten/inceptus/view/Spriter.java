/* Stand-in for the engine's sheet sprite maker: the sheet, row and colours are kept; the sprite it
 * makes is a blank placeholder, as nothing is drawn. */
package net.bytten.inceptus.view;

import net.bytten.gameutil.Direction;
import net.bytten.inceptus.model.mob.ISpriter;
import net.bytten.inceptus.model.mob.Mob;

public class Spriter implements ISpriter, java.io.Serializable {
    public String sheetName;
    public int sheetRow;
    public Pindxed colors = new Pindxed();
    /** The mob drawn with it, if any. */
    public final Mob mob;
    public int animationSlowness = 1, fixedFrame = -1;
    public SpriteTweaks.Tweak tweak;
    public ITweakable.AnimKind animationKind;
    public Direction direction;

    public Spriter() { this(null); }
    public Spriter(Mob mob) { this.mob = mob; }
    public Spriter(String sheetName, int sheetRow) { this(null); this.sheetName = sheetName; this.sheetRow = sheetRow; }

    public Spriter setSheetName(String name) { sheetName = name; return this; }
    public String getSheetName() { return sheetName; }
    public Spriter setSheetRow(int row) { sheetRow = row; return this; }
    public int getSheetRow() { return sheetRow; }
    public Spriter setColors(Pindxed c) { colors = c; return this; }
    public Pindxed getColors() { return colors; }
    public void setAnimationSlowness(int n) { animationSlowness = n; }
    public void setFixedFrame(int n) { fixedFrame = n; }
    public void setTweak(SpriteTweaks.Tweak t) { tweak = t; }
    public void setAnimationKind(ITweakable.AnimKind k) { animationKind = k; }
    public void setDirection(Direction d) { direction = d; }

    /** Not drawn while transparent. */
    public boolean transparent;
    public void setTransparent(boolean b) { transparent = b; }
    /** A block's tile drawn as the sprite, and where it is drawn relative to the mob. */
    public int blockIndex;
    public Object blockAppearance;
    public net.bytten.gameutil.Vec2D offset;
    public void setBlockIndex(int i) { blockIndex = i; }
    public void setBlockAppearance(Object a) { blockAppearance = a; }
    public void setOffset(net.bytten.gameutil.Vec2D o) { offset = o; }
    /** Takes on another picture (an item's): its sheet and row, if it is a sheet sprite. */
    public void copyFrom(ISpriter s) {
        if (s instanceof Spriter) { sheetName = ((Spriter) s).sheetName; sheetRow = ((Spriter) s).sheetRow; }
    }
    /** Told when an animation that plays once (FORWARDS) has played: there is no art to time it
     * by, so the mob's tick ends it after a fixed count of frames. */
    public interface IListener { void animationFinished(Spriter s); }
    public final Events events = new Events();
    public class Events implements java.io.Serializable {
        private final java.util.List<IListener> listeners = new java.util.ArrayList<>();
        public void addListener(IListener l) { listeners.add(l); }
        public void removeListener(IListener l) { listeners.remove(l); }
        /** Ends a FORWARDS animation: each listener added (and not removed) hears of it. */
        public void finish() {
            java.util.List<IListener> ls = new java.util.ArrayList<>(listeners);
            for (IListener l : ls) l.animationFinished(Spriter.this);
        }
    }
    /** Frames a FORWARDS animation plays before it ends. */
    public static final int FORWARDS_FRAMES = 24;
    private int forwardsFrames;
    /** One frame of the animation (called by the mob's tick). */
    public void tickAnimation() {
        if (animationKind == ITweakable.AnimKind.FORWARDS) {
            if (++forwardsFrames >= FORWARDS_FRAMES) { forwardsFrames = 0; animationKind = ITweakable.AnimKind.END; events.finish(); }
        } else forwardsFrames = 0;
    }

    public ISprite createSprite(ISpriteFactory sf) { return ISprite.BLANK; }
}
