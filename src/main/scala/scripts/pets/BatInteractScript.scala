/*
 * Shows the pet bat's description, then calls petMe once that dialogue finishes.
 */
package scripts.pets

import net.bytten.inceptus.model.mob.PetBatMob
import net.bytten.inceptus.scripting.AdvancedScript

class BatInteractScript extends AdvancedScript[PetBatMob] with PetUtil {
  def run() = {
    dialogue.sayRef("descriptions/pets:bat") flatMap { _ => petMe() }
  }
}
