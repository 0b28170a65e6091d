/*
 * Marks the prince mob as interacted with when this block script runs.
 */
package scripts.npcs

import util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.NPCMob

class PrinceCell extends AdvancedScript[Block] {
  override def run(): Unit @cpsParam[Unit, Unit] = {
    // Option.get throws if no "prince" mob is found.
    findMob("prince").get.asInstanceOf[NPCMob].setInteracted(true)
  }
}
