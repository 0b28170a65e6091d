/*
 * Sets up a chicken recruit that needs no payment and goes directly to the follow or swap step.
 */
package scripts;

import net.bytten.inceptus.model.mob.PetChickenMob;

public class RecruitPetChickenScript extends AbstractRecruitPetScript<PetChickenMob> {

    @Override
    protected String getQuestionText() {
        return "I AM ERROR?";
    }

    @Override
    protected boolean payPrice() {
        return false;
    }

    @Override
    protected String getCannotPayText() {
        return "I AM ERROR!";
    }
    
    @Override
    protected boolean requirePayment() {
        return false;
    }

}
