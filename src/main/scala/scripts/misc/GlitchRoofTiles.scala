/*
 * Walks every cell of the current scene once. Cells whose block config id is "ceiling" are reset
 * to a random registered block. Those cells and any never-passable blocks get their glitched
 * graphic flag set.
 */
package scripts.misc

import scala.util.continuations._

import assets.Assets
import java.util.Random
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.block.BlockRegistry
import net.bytten.inceptus.scripting.AdvancedScript

class GlitchRoofTiles extends AdvancedScript[Scene] {

  override def run() = {

    val r = new Random()
    // Fetched once before the loop, so every ceiling cell draws from the same index set.
    val indexes = Assets.getInstance.getRegistry(classOf[BlockRegistry]).indexSet

    for (x <- 0 until getScene.getWidth;
         y <- 0 until getScene.getHeight) {
      val blk = getScene.getBlockBounded(x, y)
      if (blk.blockConfigId == "ceiling") {
        // Ceiling blocks become a random registered block type, so roofs show arbitrary tiles.
        blk.reset(RandUtil.uniformChoice(r, indexes))
        blk.setGlitchedGraphic(true)
      } else if (blk.getProperties.isNeverPassable) {
        blk.setGlitchedGraphic(true)
      }
    }
  }
}
