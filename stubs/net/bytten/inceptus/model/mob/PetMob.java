/* Stand-in for the engine's pet mob: a pet in the scene. */
package net.bytten.inceptus.model.mob;

public class PetMob extends NPCMob {
    public PetMob(String id) { super(id); }
}
