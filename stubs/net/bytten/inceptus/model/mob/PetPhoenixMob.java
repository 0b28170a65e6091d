/* Stand-in for the engine's phoenix pet mob. */
package net.bytten.inceptus.model.mob;

public class PetPhoenixMob extends PetMob {
    public PetPhoenixMob(String id) { super(id); }
}
