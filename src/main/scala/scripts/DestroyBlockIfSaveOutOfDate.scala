/*
 * When the world's stored save-file version is missing or differs from the running version, resets
 * the attached block if it is not walkable. Index 141 becomes 140, and any other index becomes 0.
 */
package scripts

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.persist.WorldPersist
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.util.Version
import scala.util.continuations.cpsParam

class DestroyBlockIfSaveOutOfDate extends AdvancedScript[Block] {

  def run(): Unit @cpsParam[Unit,Unit] = {
    val persist = getWorld.getPersist(Kind.WORLD).asInstanceOf[WorldPersist]
    val version = persist.getString("saveFileVersion")
    if (version == null || version != Version.getVersionString) {
      val blk = getAttachedTo
      if (!blk.isWalkable) {
        blk.reset(blk.getIndex match {
            case 141 => 140
            case _ => 0
          })
      }
    }
  }

}
