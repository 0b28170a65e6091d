/*
 * Pickup script that calls win() once nextFrame() has returned.
 */
package scripts

import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.AdvancedScript

class PickupGameOverWinScript extends AdvancedScript[PickupMob] {
  override def run() = {
    nextFrame()
    win()
  }
}
