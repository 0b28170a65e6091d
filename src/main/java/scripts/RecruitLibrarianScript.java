/*
 * Sets up a recruit with no payment, so tick() goes straight to the follow or swap step.
 */
package scripts;

import net.bytten.inceptus.model.mob.PetLibrarianMob;

public class RecruitLibrarianScript extends AbstractRecruitPetScript<PetLibrarianMob> {

    @Override
    protected String getQuestionText() {
        return "Invite Paige to follow you?";
    }

    @Override
    protected boolean payPrice() {
        return false;
    }

    @Override
    protected String getCannotPayText() {
        return "Oops, can't do that.";
    }
    
    @Override
    protected boolean requirePayment() {
        return false;
    }

}
