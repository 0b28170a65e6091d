/*
 * Makes recruiting the bat cost two hearts of the player's health.
 */
package scripts;

import net.bytten.inceptus.model.mob.PetBatMob;

public class RecruitPetBatScript extends AbstractRecruitPetScript<PetBatMob> {

    @Override
    protected String getQuestionText() {
        return "Feed the bat some of your blood?";
    }

    @Override
    protected boolean payPrice() {
        // The check is strict: at exactly 2.0 hearts payment fails, while at 2.5 hearts it
        // succeeds and leaves 0.5.
        if (getPlayerMob(true).getHearts() > 2.0) {
            getPlayerMob(true).takeDamage(2.0);
            return true;
        }
        return false;
    }

    @Override
    protected String getCannotPayText() {
        return "You don't have enough hearts!";
    }

}
