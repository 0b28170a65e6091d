/* Stand-in for the engine's chicken pet mob. */
package net.bytten.inceptus.model.mob;

public class PetChickenMob extends PetMob {
    public PetChickenMob(String id) { super(id); }
}
