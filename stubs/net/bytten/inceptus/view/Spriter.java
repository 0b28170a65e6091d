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

    public ISprite createSprite(ISpriteFactory sf) { return ISprite.BLANK; }
}
