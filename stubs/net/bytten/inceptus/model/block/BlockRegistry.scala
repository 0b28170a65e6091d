/* Stand-in for the engine's block registry: block names and their tile index, from
 * /data/blocks.json. */
package net.bytten.inceptus.model.block

import net.bytten.assets.AbstractRegistry
import net.bytten.json.JSON

class BlockConfig(val name: String, index: Int) {
  def getIndex: Int = index
}

class BlockRegistry extends AbstractRegistry[BlockConfig]("/data/blocks.json") {
  def make(id: String, j: JSON): BlockConfig = new BlockConfig(id, j.getInt("index"))
}
