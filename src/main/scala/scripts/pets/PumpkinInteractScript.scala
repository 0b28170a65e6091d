/*
 * Says the pumpkin pet's description first; petMe then faces the player toward it for a brief
 * petting animation if their state is 0.
 */
package scripts.pets

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.mob.PetPumpkinMob
import scala.util.continuations.cpsParam

class PumpkinInteractScript extends AdvancedScript[PetPumpkinMob] with PetUtil {
  def run(): Unit @cpsParam[Unit, Unit] = {
    dialogue.sayRef("descriptions/pets:pumpkin")
    petMe()
  }
}
