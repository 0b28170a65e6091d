package scripts.pets

import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam

trait PetUtil {
  self: AdvancedScript[_] =>

  // Turn the player towards the pet, play the petting state briefly, then reset
  def petMe(): Unit @cpsParam[Unit, Unit] = {
    val pm = getActivator
    // Acts only in state 0, so repeat taps during the 750 ms pose do nothing; cpsPass keeps both
    // branches CPS-typed.
    if (pm.getState == 0) {
      pm.setDirectionFacing(
        getAttachedToPosition.subtract(pm.getPosition).nearestCardinalDirection)
      pm.setState(10)
      pm.setAnimated(true)
      sleep(750)
      pm.setState(0)
    }
    else cpsPass
  }
}
