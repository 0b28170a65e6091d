/* Stand-in for the engine's persistence: each kind keeps its scenes' mobs and its own vars. */
package net.bytten.inceptus.persist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bytten.inceptus.IWorld;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.model.mob.Mob;
import net.bytten.json.JSON;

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

    public void resetFlags() { vars.keySet().removeIf(k -> k.startsWith("flag:")); }

    /** A var's value holder; null when the var is unset. */
    public static final class Var {
        private final JSON value;
        Var(JSON value) { this.value = value; }
        public JSON getValue() { return value; }
    }

    public Var getVar(String name) {
        Object v = vars.get("var:" + name);
        return v == null ? null : new Var((JSON) v);
    }

    public void setVar(String name, JSON value) {
        if (value == null) vars.remove("var:" + name); else vars.put("var:" + name, value);
    }

    /** The generated scenes the world holds (one blank scene a map here). */
    public List<Scene> getMaps() { return world.getMaps(); }

    public void remove(String mapId) { world.removeScene(mapId); }

    public void removeScene(String id) { world.removeScene(id); }

    /** A generated map, or null when it was not generated. */
    public net.bytten.inceptus.model.GameMap getMap(String mapId) { return world.getMap(mapId); }

    /** A var's value as a string; null when unset. */
    public String getString(String name) {
        Var v = getVar(name);
        return v == null ? null : v.getValue().asString();
    }

    /** Keeps the scene's current state under this kind; here all kinds share one live scene. */
    public void put(Scene scene) { }

    /** The scene of that id; the world's view has none (null) for a scene that was neither made
     * nor is of a generated map. */
    public Scene getScene(String id) {
        if (kind == Kind.WORLD && !world.knowsScene(id)) return null;
        return world.sceneById(id).asKind(kind);
    }

    public Mob getMob(String id) { return getScene(world.getScene().id()).getMob(id); }

    public void removeMob(String id) { getScene(world.getScene().id()).removeMob(id); }
}
