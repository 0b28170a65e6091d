/* Stand-in for the engine's pet mob: a pet in the scene. Interacting with it runs the pet's recruit
 * script, or once recruited its interact script; a recruited, active pet walks after the player. */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Vec2D;
import net.bytten.inceptus.player.Pet;
import net.bytten.inceptus.scripting.ScriptHook;

public class PetMob extends NPCMob {
    private Pet pet;

    public PetMob(String id) { super(id); }

    public Pet getPet() { return pet; }
    public void setPet(Pet p) { pet = p; }

    @Override public ScriptHook getOnInteract() {
        if (onInteract != null || pet == null || pet.getScript() == null) return onInteract;
        try {
            return new ScriptHook(this, Class.forName(pet.getScript()), new Object[0]);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean following() {
        return pet != null && pet.isRecruited() && pet.isActive() && scene != null && scene.getPlayerMob() != null;
    }

    @Override public void tick() {
        if (following()) {
            Vec2D d = scene.getPlayerMob().getPosition().subtract(position);
            velocity = d.magnitude() > 1.5 ? d.unit().multiply(0.1) : Vec2D.ZERO;
        }
        super.tick();
    }

    @Override public String describe() { return super.describe() + (following() ? " following" : ""); }
}
