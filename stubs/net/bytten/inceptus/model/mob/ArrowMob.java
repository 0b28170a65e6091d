/* Stand-in for the engine's projectile mob (arrows, the chairman's coins): it flies in its
 * direction at a fixed speed, moving by velocity, until it leaves the scene. */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Direction;

public class ArrowMob extends Mob {
    public enum Kind { COIN, ARROW, FLAME }

    public final Kind kind;

    public ArrowMob(String id, Direction dir, Kind kind) {
        super(id);
        this.kind = kind;
        tags.add(kind.name().toLowerCase());
        facing = dir;
        velocity = dir.toVec2D().multiply(0.25);
    }

    /** The mob that shot it. */
    public String creatorId;
    public void setCreatorId(String id) { creatorId = id; }

    /** Flies on; gone (unseen) once a tile past the scene's edge. */
    @Override public void tick() {
        super.tick();
        if (scene != null && (position.x < -1 || position.y < -1
                || position.x > scene.getWidth() + 1 || position.y > scene.getHeight() + 1))
            scene.getMobs().remove(this);
    }
}
