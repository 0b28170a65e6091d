/*
 * With the world frozen, shows the pet chicken's description, runs petMe, then uses a carried
 * phoenix ash through its own script.
 */
package scripts.pets

import net.bytten.inceptus.model.mob.PetChickenMob
import net.bytten.inceptus.scripting.AdvancedScript

class ChickenInteractScript
  extends AdvancedScript[PetChickenMob] with PetUtil {
  def run() = withWorldFrozen {
    dialogue.sayRef("descriptions/pets:chicken") flatMap { _ =>
      petMe() map { _ =>
        val ash = getInventory.getAny("PHOENIX_ASH")
        if (ash!=null) {
          ash.getScript.onUse(ash, getWorld, getPlayerMob, getPlayerData, null, true)
        }
      }
    }
  }
}
