/* Stand-in for the engine's persistence: each kind keeps its scenes' mobs and its own vars. */
package net.bytten.inceptus.persist;

import java.util.HashMap;
import java.util.Map;

import net.bytten.inceptus.IWorld;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.model.mob.Mob;

public class Persist {
    public enum Kind { QUEST, SCENE, MAP, WORLD }

    public final Kind kind;
    protected final IWorld world;
    protected final Map<String, Object> vars = new HashMap<>();

    public Persist(Kind kind, IWorld world) {
        this.kind = kind;
        this.world = world;
    }

    public boolean getFlag(String name) { return Boolean.TRUE.equals(vars.get("flag:" + name)); }

    public void setFlag(String name, boolean value) { vars.put("flag:" + name, value); }

    /** A saved value (the scripts' vars are JSON), null when unset. */
    public Object getValue(String name) { return vars.get(name); }

    public void setValue(String name, Object value) {
        if (value == null) vars.remove(name); else vars.put(name, value);
    }

    public Scene getScene(String id) { return world.sceneById(id).asKind(kind); }

    public Mob getMob(String id) { return getScene(world.getScene().id()).getMob(id); }

    public void removeMob(String id) { getScene(world.getScene().id()).removeMob(id); }
}
