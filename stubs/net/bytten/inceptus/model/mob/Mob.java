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
import net.bytten.inceptus.view.ISprite;
import net.bytten.inceptus.view.ISpriteFactory;

public abstract class Mob extends GameObject implements ISpriter {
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

    public Mob(String id) { this.id = id; }

    /** No art: a mob's sprite is a blank placeholder. */
    public ISprite createSprite(ISpriteFactory sf) { return ISprite.BLANK; }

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
    public void setTags(String[] ts) { tags.clear(); for (String t : ts) tags.add(t); }
    public void setTags(String t) { setTags(new String[] { t }); }
    public void setTags(Iterable<String> ts) { tags.clear(); for (String t : ts) tags.add(t); }
    public ScriptHook getScript() { return script; }
    public void setScript(ScriptHook h) { script = h; }
    public ScriptHook getOnInteract() { return onInteract; }
    public void setOnInteract(ScriptHook h) { onInteract = h; }
    public Scene getScene() { return scene; }

    public enum Alignment { GOOD, NEUTRAL, EVIL }
    protected Alignment alignment = Alignment.NEUTRAL;
    public Alignment getAlignment() { return alignment; }
    public void setAlignment(Alignment a) { alignment = a; }

    protected PhysicsComponent physics = new PhysicsComponent();
    protected boolean affectedByGravity = true;
    protected double zVelocity = 0;
    public PhysicsComponent getPhysics() { return physics.setVelocity(velocity); }
    public void setPhysics(PhysicsComponent p) { physics = p; velocity = p.velocity; }
    public boolean isAffectedByGravity() { return affectedByGravity; }
    public void setAffectedByGravity(boolean b) { affectedByGravity = b; }
    public double getZVelocity() { return zVelocity; }
    public void setZVelocity(double v) { zVelocity = v; }
    public boolean isGrounded() { return z <= 0; }

    protected Object bounds, damageBounds;
    public Object getBounds() { return bounds; }
    public void setBounds(Object b) { bounds = b; }
    public Object getDamageBounds() { return damageBounds; }
    public void setDamageBounds(Object b) { damageBounds = b; }
    /** The attacks this mob makes this frame (touch, sword swing...). */
    protected final java.util.List<Action> actions = new java.util.ArrayList<>();
    public java.util.List<Action> getActions() { return actions; }
    protected final java.util.List<Object> effects = new java.util.ArrayList<>();
    public java.util.List<Object> getEffects() { return effects; }

    protected net.bytten.gameutil.Direction facing = net.bytten.gameutil.Direction.S;
    public net.bytten.gameutil.Direction getDirectionFacing() { return facing; }
    public void setDirectionFacing(net.bytten.gameutil.Direction d) { facing = d; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }

    /** Moves by velocity, slowed by friction; falls while above the ground and affected by
     * gravity. The stand-in has no other physics. */
    public void tick() {
        position = new Vec2D(position.x + velocity.x, position.y + velocity.y);
        velocity = velocity.multiply(1 - physics.friction);
        if (affectedByGravity && (z > 0 || zVelocity > 0)) {
            zVelocity -= PhysicsComponent.GRAVITY;
            z = Math.max(0, z + zVelocity);
            if (z == 0) zVelocity = 0;
        }
        actions.clear();
    }

    public String describe() {
        return getClass().getSimpleName() + " #" + String.join(",", tags) + " "
                + Math.round(position.x * 100) / 100.0 + "," + Math.round(position.y * 100) / 100.0
                + " state=" + state;
    }
}
