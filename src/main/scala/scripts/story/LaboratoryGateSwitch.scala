/*
 * Sets the laboratory gate quest flag, then earthquake-teleports the player while they are frozen.
 */
package scripts.story

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

class LaboratoryGateSwitch extends AdvancedScript[Block] with misc.Story {

  stickToPlayer = true

  override def run() = {
    withPlayerFrozen {
      // Set before the teleport call, so it is already recorded when that runs.
      setQuestFlag("laboratoryGateOpen", true)
      earthquakeTeleport("scene:*-laboratory:basement-ceiling")
    }
  }
}
