/*
 * Shows the phoenix pet's description, then petMe turns the player toward it and plays petting,
 * but only when their state is 0.
 */
package scripts.pets

import net.bytten.inceptus.model.mob.PetPhoenixMob
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam

class PhoenixInteractScript extends AdvancedScript[PetPhoenixMob] with PetUtil {
  def run(): Unit @cpsParam[Unit, Unit] = {
    dialogue.sayRef("descriptions/pets:phoenix")
    petMe()
  }
}
