/*
 * Pushes a SlotMachineLayer, hands it Investing's nextPull as a callback, then waits in
 * waitUntilTop.
 */
package scripts.minigame

import scala.util.continuations._

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

class SlotMachine extends AdvancedScript[Block] with Investing {

  override def run() = {
    getEngine.pushLayer(new SlotMachineLayer(getEngine, nextPull _))
    waitUntilTop()
  }

}
