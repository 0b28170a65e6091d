/*
 * Makes recruiting the pumpkin cost one heart.
 */
package scripts;

import net.bytten.inceptus.model.mob.PetPumpkinMob;

public class RecruitPetPumpkinScript extends AbstractRecruitPetScript<PetPumpkinMob> {

    @Override
    protected String getQuestionText() {
        return "Carve pumpkin and sprinkle with blood?";
    }

    @Override
    protected boolean payPrice() {
        // The check is strict: at exactly 1.0 heart payment fails, while at 3.0 hearts it succeeds
        // and leaves 2.0.
        if (getPlayerMob(true).getHearts() > 1.0) {
            getPlayerMob(true).takeDamage(1.0);
            return true;
        }
        return false;
    }

    @Override
    protected String getCannotPayText() {
        return "You don't have enough hearts!";
    }

}
