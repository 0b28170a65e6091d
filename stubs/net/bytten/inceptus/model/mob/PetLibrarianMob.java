/* Stand-in for the engine's librarian pet mob. */
package net.bytten.inceptus.model.mob;

public class PetLibrarianMob extends PetMob {
    public PetLibrarianMob(String id) { super(id); }
}
