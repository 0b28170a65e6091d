/* Stand-in for the engine's mob: position, velocity, z, hearts, state, tags, messages, scripts. */
package net.bytten.inceptus.model.mob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Set;

import net.bytten.gameutil.Direction;
import net.bytten.gameutil.Vec2D;
import net.bytten.inceptus.model.GameObject;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.persist.Persist;
import net.bytten.inceptus.scripting.IScript;
import net.bytten.inceptus.scripting.NPCEvent;
import net.bytten.inceptus.scripting.ScriptHook;
import net.bytten.inceptus.view.ISprite;
import net.bytten.inceptus.view.Spriter;
import net.bytten.inceptus.view.ISpriteFactory;

public abstract class Mob extends GameObject implements ISpriter {
    public final String id;
    protected Vec2D position = new Vec2D(0, 0);
    protected Vec2D velocity = new Vec2D(0, 0);
    protected double z = 0, hearts = 3, maxHearts = 3;
    protected int state = 0;
    protected final List<String> tags = new ArrayList<>();
    protected ScriptHook script, onInteract;
    /** The scene this mob lives in and the persistence kind it was added under. */
    public transient Scene scene;
    public Persist.Kind persistKind = Persist.Kind.SCENE;
    /** The running instance of this mob's behaviour script, if started. */
    public transient IScript<?> running;
    /** The script that started this NPC (startNPC), if any. */
    public transient IScript<?> startedBy;
    public final ArrayDeque<NPCEvent> events = new ArrayDeque<>();
    /** Set while the mob is out of its scene (removed). */
    public boolean gone;
    /** Gone from the scene: the scripts attached to it (other than its own) see no object. */
    public boolean isGone() { return gone; }
    public enum Alignment { GOOD, NEUTRAL, EVIL }
    protected Alignment alignment = Alignment.NEUTRAL;
    protected Direction facing = Direction.S;
    protected boolean directional, animated = true, animateRegardless, blocking = true;
    protected double baseSpeed = 0.125;
    protected int renderOrder, glitchiness;
    protected Spriter spriter = new Spriter(this);
    protected final List<Action> actions = new ArrayList<>();
    protected final List<Object> messages = new ArrayList<>();
    protected SceneRequest sceneRequest;

    public Mob(String id) { this.id = id; }

    protected String music;
    protected boolean knockbackable = true, sendHurtMessages = false, canStepOffScene = true, pushThrough = true;
    /** The music the mob brings to the fight it is in; null for none. */
    public String getMusic() { return music; }
    public void setMusic(String m) { music = m; }
    public void setKnockbackable(boolean b) { knockbackable = b; }
    /** While set, a hit reaches the mob's script as a HurtMessage and does no damage; else it takes
     * the damage and, out of hearts, is dying (state -1; its script gets a Death event). */
    public boolean isSendHurtMessages() { return sendHurtMessages; }
    public void setSendHurtMessages(boolean b) { sendHurtMessages = b; }
    public void setCanStepOffScene(boolean b) { canStepOffScene = b; }
    /** Put in the scene from outside it (it came in over the edge): the scene's edge, which stands
     * in for the room's walls, does not stop its steps. */
    public boolean addedOffScene;
    public void setPushThrough(boolean b) { pushThrough = b; }
    public void setX(double x) { position = new Vec2D(x, position.y); }
    public void setY(double y) { position = new Vec2D(position.x, y); }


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
    public void takeDamage(double d) { hearts = Math.max(0, hearts - d); damageTicks = 30; }
    /** Frames left of the hurt flash after taking damage. */
    protected int damageTicks;
    /** State -1 is dying: after its death animation the mob is gone from its scene. */
    public static final int DEATH_FRAMES = 30;
    private int dyingFrames;
    public boolean takingDamage() { return damageTicks > 0; }
    public net.bytten.gameutil.Vec2I getTilePos() { return position.floor(); }
    public List<String> getTags() { return tags; }
    public void setTags(String[] ts) { tags.clear(); for (String t : ts) if (!tags.contains(t)) tags.add(t); }
    public void setTags(String t) { setTags(new String[] { t }); }
    public void setTags(Collection<String> ts) { setTags(ts.toArray(new String[0])); }
    public Spriter getSpriter() { return spriter; }
    public void setSpriter(Spriter s) { spriter = s; }
    public Direction getDirectionFacing() { return facing; }
    public void setDirectionFacing(Direction d) { facing = d; }
    public void setDirectional(boolean b) { directional = b; }
    public void setAnimated(boolean b) { animated = b; }
    public void setAnimateRegardless(boolean b) { animateRegardless = b; }
    public void setBlocking(boolean b) { blocking = b; }
    public void setRenderOrder(int n) { renderOrder = n; }
    public double getBaseSpeed() { return baseSpeed; }
    public void setBaseSpeed(double s) { baseSpeed = s; }
    /** Tiles a frame. */
    public double getSpeed() { return baseSpeed; }
    public Alignment getAlignment() { return alignment; }
    public void setAlignment(Alignment a) { alignment = a; }
    public List<Action> getActions() { return actions; }
    public int getGlitchiness() { return glitchiness; }
    public void setGlitched(boolean b) { glitchiness = b ? 1 : 0; }
    /** The messages this mob was sent; each also reaches its script as a Message event. */
    public List<Object> getMessages() { return messages; }
    public void sendMessage(Object msg) { messages.add(msg); events.add(new NPCEvent.Message(msg, null)); }
    public ScriptHook getScript() { return script; }
    public void setScript(ScriptHook h) { script = h; }
    public ScriptHook getOnInteract() { return onInteract; }
    public void setOnInteract(ScriptHook h) { onInteract = h; }
    public Scene getScene() { return scene; }
    public SceneRequest getSceneRequest() { return sceneRequest; }
    public void setSceneRequest(SceneRequest r) { sceneRequest = r; }
    /** The upward speed of a jump, in tiles a frame. */
    public double getJumpVelocity() { return 0.25; }

    protected PhysicsComponent physics = new PhysicsComponent();
    protected boolean affectedByGravity = true;
    protected double zVelocity = 0;
    public PhysicsComponent getPhysics() { return physics.setVelocity(velocity); }
    public void setPhysics(PhysicsComponent p) { physics = p; velocity = p.velocity; }
    public void setAffectedByGravity(boolean b) { affectedByGravity = b; }
    public double getZVelocity() { return zVelocity; }
    public void setZVelocity(double v) { zVelocity = v; }
    public boolean isGrounded() { return z <= 0; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    protected boolean dontCountForLocks;
    /** Whether killing it counts towards opening the scene's locked doors. */
    public void setDontCountForLocks(boolean b) { dontCountForLocks = b; }
    public void moveDelta(double dx, double dy) { position = new Vec2D(position.x + dx, position.y + dy); }

    protected Object bounds, damageBounds;
    public Object getBounds() { return bounds; }
    public void setBounds(Object b) { bounds = b; }
    /** Where the mob can be hurt, relative to it: its damage bounds, else its bounds, else a unit square. */
    public net.bytten.gameutil.Collidable2D getDamageBounds() {
        Object b = damageBounds != null ? damageBounds : bounds;
        return b instanceof net.bytten.gameutil.Collidable2D ? (net.bytten.gameutil.Collidable2D) b
            : new net.bytten.gameutil.Rect2D(-0.5, -0.5, 1, 1);
    }
    public void setDamageBounds(Object b) { damageBounds = b; }
    protected final Effects effects = new Effects();
    protected net.bytten.inceptus.item.GameItem customDrop;
    /** The item this mob drops when killed. */
    public void setCustomDrop(net.bytten.inceptus.item.GameItem i) { customDrop = i; }
    public void setShadow(boolean b) {}
    public void addAction(Action a) { actions.add(a); }
    /** Engine time (ms) as the mob sees it. */
    public double getTime() { return scene == null ? 0 : scene.world().engine().getTime(); }
    /** The mob's logic (movement and states), if it has any here. */
    public Object logicCache() { return null; }
    protected boolean liftable, fallen, destroyedThrown;
    /** The player can lift it (interact) and throw it. */
    public boolean isLiftable() { return liftable; }
    public void setLiftable(boolean b) { liftable = b; }
    public boolean isFallen() { return fallen; }
    public void setFallen(boolean b) { fallen = b; }
    public boolean isDestroyedThrown() { return destroyedThrown; }
    public void setDestroyedThrown(boolean b) { destroyedThrown = b; }
    public Effects getEffects() { return effects; }

    protected boolean renderExclusively;
    protected Object holding;
    /** Drawn alone (over a faded screen); nothing is drawn here. */
    public void setRenderExclusively(boolean b) { renderExclusively = b; }
    /** What the mob holds up: an item, a pickup or a liftable object; null for nothing. */
    public void setHolding(Object o) {
        holding = o;
        if (scene != null && o != null) scene.world().engine().print("hold", "#" + String.join(",", tags) + " " + (o instanceof Mob ? "#" + String.join(",", ((Mob) o).tags) : o));
    }
    public Object getHolding() { return holding; }
    public void heal(double h) { hearts = Math.min(maxHearts, hearts + h); }

    /** Moves by velocity, slowed by friction; falls while above the ground and affected by
     * gravity. The stand-in has no other physics. */
    public void tick() {
        if (damageTicks > 0) damageTicks--;
        if (state == -1 && ++dyingFrames >= DEATH_FRAMES && scene != null) scene.removeMob(this);
        spriter.tickAnimation();
        position = new Vec2D(position.x + velocity.x, position.y + velocity.y);
        velocity = velocity.add(physics.acceleration).multiply(1 - physics.friction);
        if (affectedByGravity && z < 0) z = 0; // the ground (or water's surface) holds it up
        // Only a mob affected by gravity is pulled down; one that is not keeps its upward speed.
        if (affectedByGravity ? (z > 0 || zVelocity > 0) : zVelocity != 0) {
            if (affectedByGravity) zVelocity -= physics.gravity;
            z = Math.max(0, z + zVelocity);
            if (z == 0) zVelocity = 0;
        }
    }

    public String describe() {
        return getClass().getSimpleName() + " #" + String.join(",", tags) + " "
                + Math.round(position.x * 100) / 100.0 + "," + Math.round(position.y * 100) / 100.0
                + (z != 0 ? " z=" + z : "") + " state=" + state;
    }
}
