/* Stand-in for the engine's pumpkin pet mob. */
package net.bytten.inceptus.model.mob;

public class PetPumpkinMob extends PetMob {
    public PetPumpkinMob(String id) { super(id); }
}
