/* Stand-in for the engine's pet: a kind, and the mob that follows the player. Each kind's hearts,
 * tag and scripts (recruit, interact) come from /data/pets.json. */
package net.bytten.inceptus.player;

import assets.Assets;
import net.bytten.assets.JSONLoader;
import net.bytten.json.JSON;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.model.mob.*;

public class Pet {
    public enum Kind {
        BAT(PetBatMob.class), CHICKEN(PetChickenMob.class), PHOENIX(PetPhoenixMob.class),
        PUMPKIN(PetPumpkinMob.class), LIBRARIAN(PetLibrarianMob.class);
        public final Class<? extends PetMob> mobClass;
        Kind(Class<? extends PetMob> mobClass) { this.mobClass = mobClass; }
        /** No game text: a pet's default name is its kind. */
        public String defaultName() { return name(); }
        public JSON config() {
            JSON pets = Assets.getInstance().getLoader(JSONLoader.class).get("/data/pets.json");
            return pets.get(name().toLowerCase());
        }
        /** The kind whose mob is of that class. */
        public static Kind ofMob(Class<?> cls) {
            for (Kind k : values()) if (k.mobClass == cls) return k;
            return null;
        }
    }

    private final Kind kind;
    private Object parent;
    private boolean recruited, paidFor, active;
    private double hearts;

    public Pet(Kind kind) { this.kind = kind; hearts = getMaxHearts(); }

    public String getName() { return kind.defaultName(); }
    public String getTag() { return kind.config().optString("tag"); }

    public PetMob createMob(Scene scene) {
        try {
            PetMob mob = kind.mobClass.getConstructor(String.class).newInstance(scene.makeMobId());
            mob.getTags().add("pet");
            mob.getTags().add(getTag());
            mob.setPet(this);
            return mob;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The mob this pet is shown as, or the player data it belongs to. */
    public void setParent(Object parent) { this.parent = parent; }

    public boolean isRecruited() { return recruited; }
    public void setRecruited(boolean r) { recruited = r; }
    public boolean isPaidFor() { return paidFor; }
    public void setPaidFor(boolean p) { paidFor = p; }
    public boolean isActive() { return active; }
    public void setActive(boolean a) { active = a; }
    public double getHearts() { return hearts; }
    public void setHearts(double h) { hearts = h; }
    public double getMaxHearts() { return kind.config().getDouble("hearts"); }
    /** The script class run when the player interacts with this pet: recruit, or once it follows, interact. */
    public String getScript() { return kind.config().optString(recruited ? "interact" : "recruit"); }
}
