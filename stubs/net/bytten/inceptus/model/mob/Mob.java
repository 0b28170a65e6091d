/* Stand-in for the engine's mob: position, velocity, z, hearts, state, tags, messages, scripts. */
package net.bytten.inceptus.model.mob;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.bytten.gameutil.Vec2D;
import net.bytten.inceptus.model.GameObject;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.persist.Persist;
import net.bytten.inceptus.scripting.IScript;
import net.bytten.inceptus.scripting.NPCEvent;
import net.bytten.inceptus.scripting.ScriptHook;

public abstract class Mob extends GameObject {
    public enum Alignment { GOOD, NEUTRAL, EVIL }

    public final String id;
    protected Vec2D position = new Vec2D(0, 0);
    protected Vec2D velocity = new Vec2D(0, 0);
    protected double z = 0, hearts = 3, maxHearts = 3;
    protected int state = 0;
    protected final Set<String> tags = new LinkedHashSet<>();
    protected ScriptHook script, onInteract;
    /** The scene this mob lives in and the persistence kind it was added under. */
    public Scene scene;
    public Persist.Kind persistKind = Persist.Kind.SCENE;
    /** The running instance of this mob's behaviour script, if started. */
    public IScript running;
    public final ArrayDeque<NPCEvent> events = new ArrayDeque<>();
    protected Alignment alignment = Alignment.NEUTRAL;
    protected SceneRequest sceneRequest;
    protected final Actions actions = new Actions();

    public Mob(String id) { this.id = id; }

    public Vec2D getPosition() { return position; }
    public void setPosition(Vec2D p) { position = p; }
    public Vec2D getVelocity() { return velocity; }
    public void setVelocity(Vec2D v) { velocity = v; }
    public double getZ() { return z; }
    public void setZ(double z) { this.z = z; }
    public int getState() { return state; }
    public void setState(int s) { state = s; }
    public double getHearts() { return hearts; }
    public void setHearts(double h) { hearts = h; }
    public double getMaxHearts() { return maxHearts; }
    public void takeDamage(double d) { hearts -= d; }
    public Set<String> getTags() { return tags; }
    public void setTags(String... ts) { tags.clear(); for (String t : ts) tags.add(t); }
    public ScriptHook getScript() { return script; }
    public void setScript(ScriptHook h) { script = h; }
    public ScriptHook getOnInteract() { return onInteract; }
    public void setOnInteract(ScriptHook h) { onInteract = h; }
    public Scene getScene() { return scene; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public Alignment getAlignment() { return alignment; }
    public void setAlignment(Alignment a) { alignment = a; }
    public SceneRequest getSceneRequest() { return sceneRequest; }
    public void setSceneRequest(SceneRequest r) { sceneRequest = r; }
    public Actions getActions() { return actions; }
    /** On the ground: no height above it (the stand-in has no falling, so z is set by scripts). */
    public boolean isGrounded() { return z <= 0; }
    /** The upward speed of a jump, in tiles a frame. */
    public double getJumpVelocity() { return 0.25; }

    /** Moves by velocity; the stand-in has no other physics. */
    public void tick() { position = new Vec2D(position.x + velocity.x, position.y + velocity.y); }

    public String describe() {
        return getClass().getSimpleName() + " #" + String.join(",", tags) + " "
                + Math.round(position.x * 100) / 100.0 + "," + Math.round(position.y * 100) / 100.0
                + (z != 0 ? " z=" + z : "") + " state=" + state;
    }
}
