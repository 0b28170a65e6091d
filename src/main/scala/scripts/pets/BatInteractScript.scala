package scripts.pets

import net.bytten.inceptus.model.mob.PetBatMob
import net.bytten.inceptus.scripting.AdvancedScript

class BatInteractScript extends AdvancedScript[PetBatMob] with PetUtil {
  def run() = {
    val d = dialogue
    // Petting runs only after the description dialogue finishes.
    d.sayRef("descriptions/pets:bat") flatMap { _ => petMe() }
  }
}
