/* Stand-in for the engine's bat pet mob. */
package net.bytten.inceptus.model.mob;

public class PetBatMob extends PetMob {
    public PetBatMob(String id) { super(id); }
}
