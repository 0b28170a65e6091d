/*
 * Pickup script that, after nextFrame(), teleports to the String held in argument 0.
 */
package scripts

import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.AdvancedScript

class PickupTeleportScript extends AdvancedScript[PickupMob] {
  override def run() = {
    nextFrame()
    teleport(getArg(0, classOf[String]))
  }
}
