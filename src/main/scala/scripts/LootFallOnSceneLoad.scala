/*
 * A loot-fall variant whose clearing step removes the block's scene-load script by setting it to
 * null.
 */
package scripts

import net.bytten.inceptus.model.block.Block

class LootFallOnSceneLoad extends LootFallScript {
  override def clearScript(blk: Block) = blk.setOnSceneLoad(null)
}
