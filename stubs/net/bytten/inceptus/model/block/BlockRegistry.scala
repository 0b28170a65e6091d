/* Stand-in for the engine's block registry: block names, their tile index and the properties some
 * script reads, from /data/blocks.json. */
package net.bytten.inceptus.model.block

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.AbstractRegistry
import net.bytten.json.JSON

class BlockConfig(val name: String, index: Int, val walkable: Boolean, val floor: Boolean, val neverPassable: Boolean) {
  def getIndex: Int = index
  def id: String = name
  def isNeverPassable: Boolean = neverPassable
  def getFloor: BlockProperties.Floor.Value = if (floor) BlockProperties.Floor.NORMAL else BlockProperties.Floor.NONE
}

object BlockProperties {
  /** What kind of floor a block is. */
  object Floor extends Enumeration { val NONE, NORMAL = Value }
}

class BlockRegistry extends AbstractRegistry[BlockConfig]("/data/blocks.json") {
  def make(id: String, j: JSON): BlockConfig = new BlockConfig(id, j.getInt("index"), j.getBoolean("walkable", false),
    j.getBoolean("floor", false), j.getBoolean("neverPassable", false))

  private lazy val indexed = assets.map(c => c.getIndex -> c).toMap
  def byIndex(index: Int): BlockConfig = indexed.getOrElse(index, throw new IllegalArgumentException("no block with index " + index))
  def indexSet: java.util.Set[Integer] = indexed.keySet.map(Integer.valueOf).asJava
}

object BlockRegistry {
  def get: BlockRegistry = Assets.getInstance.getRegistry(classOf[BlockRegistry])
}
