/* Stand-in for the engine's block registry, filled from /data/blocks.json (name -> index and the
 * properties some script reads). */
package net.bytten.inceptus.model.block

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.{AbstractRegistry, JSONLoader}

class BlockConfig(val id: String, index: Int, val walkable: Boolean, val floor: Boolean, val neverPassable: Boolean) {
  def getIndex: Int = index
  def isNeverPassable: Boolean = neverPassable
}

class BlockRegistry extends AbstractRegistry[BlockConfig] {
  protected val entries: Map[String, BlockConfig] = {
    val json = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/blocks.json")
    json.keySet.asScala.toList.map { id =>
      val b = json.get(id)
      id -> new BlockConfig(id, b.getInt("index"), b.getBoolean("walkable", false), b.getBoolean("floor", false),
        b.getBoolean("neverPassable", false))
    }.toMap
  }
  private lazy val byIndex = entries.values.map(c => c.getIndex -> c).toMap

  def byIndex(index: Int): BlockConfig = byIndex.getOrElse(index, throw new IllegalArgumentException("no block with index " + index))
  def indexSet: java.util.Set[Integer] = byIndex.keySet.map(Integer.valueOf).asJava
}

object BlockRegistry {
  def get: BlockRegistry = Assets.getInstance.getRegistry(classOf[BlockRegistry])
}
