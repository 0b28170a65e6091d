/*
 * After nextFrame(), finds the quest-scene block with the attached block's ID, clears its loot
 * hook and calls reset(30) on it.
 */
package scripts

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations._

class PortableHoleScript extends AdvancedScript[Block] {
  def run(): Unit @cpsParam[Unit, Unit] = {
    nextFrame()
    val scene = getScene(Kind.QUEST)
    val blk = scene.getBlock(getAttachedTo.id)
    blk.setOnLoot(null)
    blk.reset(30)
  }
}
