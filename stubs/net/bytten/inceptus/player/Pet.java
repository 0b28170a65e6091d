/* Stand-in for the engine's pet: a kind, and the mob that follows the player. */
package net.bytten.inceptus.player;

import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.model.mob.Mob;
import net.bytten.inceptus.model.mob.NPCMob;

public class Pet {
    public enum Kind {
        BAT, CHICKEN, PHOENIX, PUMPKIN, LIBRARIAN;
        /** No game text: a pet's default name is its kind. */
        public String defaultName() { return name(); }
    }

    private final Kind kind;
    private Mob parent;

    public Pet(Kind kind) { this.kind = kind; }

    public String getName() { return kind.defaultName(); }

    public Mob createMob(Scene scene) {
        NPCMob mob = new NPCMob(scene.makeMobId());
        mob.getTags().add("pet");
        return mob;
    }

    /** The mob this pet is shown as. */
    public void setParent(Mob mob) { parent = mob; }
}
