/*
 * Sets up a gate block when its script runs: if the laboratory gate is open, the block is reset;
 * if it is closed, player interaction instead shows a locked-gate message.
 */
package scripts.story

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}
import scripts.story.misc.{Story, NPCUtil}

class LaboratoryGates extends AdvancedScript[Block] with Story with NPCUtil {

  override def run() = {
    if (isLaboratoryGateOpen)
      getAttachedTo.reset(140)
    else
      // The hook names InteractScript by class and binds it to this same block.
      getAttachedTo.setOnPlayerInteract(
        new ScriptHook(getAttachedTo, classOf[LaboratoryGates.InteractScript]))
  }
}

object LaboratoryGates {

  class InteractScript extends AdvancedScript[Block] {
    override def run() = {
      showText("Huh, it's locked. Is there a hidden switch nearby?")
    }
  }
}
