/*
 * Runs the recruit dialogue for a pet mob as a small state machine driven by tick(). The flow can
 * ask to pay a price, then either make the pet follow or offer to swap it for the player's current
 * pet. start() must run first, because it loads the Pet that every later step reads. Subclasses
 * supply the prompt and failure texts, the price, and whether payment applies at all.
 */
package scripts;

import assets.Strings;

import net.bytten.inceptus.logic.layer.menu.YesNoMenuLayer;
import net.bytten.inceptus.model.Scene;
import net.bytten.inceptus.model.mob.Mob;
import net.bytten.inceptus.model.mob.PetMob;
import net.bytten.inceptus.persist.Persist;
import net.bytten.inceptus.player.Pet;
import net.bytten.inceptus.scripting.AbstractScript;

public abstract class AbstractRecruitPetScript<PetMobT extends PetMob> extends
        AbstractScript<PetMobT> {

    /**
     * State 0 is the entry step, 2 is taking payment, 1 is recruiting or offering a swap, and -1
     * means finished.
     */
    protected int state = 0;
    protected Pet pet;

    protected abstract String getQuestionText();

    protected abstract String getCannotPayText();

    protected abstract boolean payPrice();

    protected boolean paidFor() {
        return pet.isPaidFor();
    }

    protected boolean requirePayment() {
        return true;
    }

    private void startFollowing() {
        // move pet mob
        Persist p = getWorld().getPersist(Persist.Kind.QUEST);
        PetMob m = getAttachedTo();
        p.removeMob(m.id);
        getScene(Persist.Kind.SCENE).addMob(m);
        // set pet as ours
        pet.setParent(getPlayerData());
        pet.setRecruited(true);
        getPlayerData().addPet(pet);
        m.setPet(pet);
        // Clears the interact handler once the pet belongs to the player.
        m.setOnInteract(null);
        pet.setActive(true);
        getLocalPlayer().showTextBoxes(new String[] {
                Strings.get("descriptions/pets:startedFollowing", new Object[] { pet.getName() })
        });
    }

    private void dismissPets() {
        // heal the pet being dismissed
        Pet petToRemove = getPlayerData().getPets().iterator().next();
        petToRemove.setHearts(petToRemove.getMaxHearts());
        getLocalPlayer().recreatePetMobs(getScene(), getPlayerData(),
                getPlayerMob().getPosition());
        // move pets that's following away
        Scene left = getScene(Persist.Kind.QUEST);
        Scene current = getScene(Persist.Kind.SCENE);
        PetMob oldPetMob = null;
        // If more than one recruited PetMob is in the scene, the last one found is used.
        for (Mob m : current.getMobs()) {
            if (m instanceof PetMob) {
                if (((PetMob) m).getPet().isRecruited()) {
                    oldPetMob = (PetMob) m;
                }
            }
        }
        getPlayerData().removePet(petToRemove);
        petToRemove.setRecruited(false);
        // With no following mob in the scene, a fresh mob is built in the quest scene, placed
        // where the recruited mob stands, and its id is removed from the current scene.
        if (oldPetMob == null) {
            PetMob oldPet = petToRemove.createMob(left);
            petToRemove.setParent(oldPet);
            left.addMob(oldPet);
            oldPet.setPosition(getAttachedTo().getPosition());
            current.removeMob(oldPet.id);
        } else {
            oldPetMob.setState(-102);
            oldPetMob.setPosition(getAttachedTo().getPosition());
            left.addMob(oldPetMob);
            petToRemove.setParent(oldPetMob);
        }
    }

    @Override
    public void start() {
        super.start();
        // The attached mob's id is looked up in the quest persist and cast to PetMob, so that mob
        // must be stored there.
        pet = ((PetMob) getWorld().getPersist(Persist.Kind.QUEST).getMob(
                getAttachedTo().id)).getPet();
    }

    @Override
    public boolean isWorldFrozen() {
        return true;
    }

    @Override
    public void tick() {
        switch (state) {
        case 0:
            if (requirePayment()) { // sacrifice for recruitment
                if (!paidFor()) {
                    getEngine().pushLayer(
                            new YesNoMenuLayer(getEngine(),
                                    getQuestionText(),
                                    new YesNoMenuLayer.IResultListener() {
                                        public void setResult(boolean result) {
                                            if (result) {
                                                state = 2;
                                            }
                                        }
                                    }));
                    // The state becomes -1 as soon as the menu is pushed. A "yes" later sets it to
                    // 2, and case 2 takes the payment on a following tick.
                    state = -1;
                    break;
                }
            }
            // fall through if already paid or no payment needed
        case 1:
            if (getPlayerData().getPets().size() == 0) {
                // need to remove pet from left
                startFollowing();
            } else {
                Pet existingPet = getPlayerData().getPets().iterator().next();
                getEngine().pushLayer(new YesNoMenuLayer(getEngine(),
                        "Dismiss " + existingPet.getName()
                                + " and have " + pet.getName()
                                + " follow you instead?",
                        new YesNoMenuLayer.IResultListener() {
                            public void setResult(boolean result) {
                                if (result) {
                                    // Returning to state 1 reruns the follow check. If the player
                                    // had one pet, dismissing it leaves none, so startFollowing
                                    // runs next.
                                    state = 1;
                                    dismissPets();
                                }
                            }
                        }));
            }
            state = -1;
            break;
        case 2: {
            if (payPrice()) {
                // Marking the pet as paid makes paidFor() true, so case 0 will not ask again for
                // this pet.
                pet.setPaidFor(true);
                state = 1;
            } else {
                getLocalPlayer().showTextBoxes(
                        new String[] { getCannotPayText() });
                state = -1;
            }
        } break;
        }
    }

    @Override
    public boolean isFinished() {
        return state == -1;
    }

}
