/* Stand-in for the engine's drop pools, filled from /data/droppools.json (pool -> item ids, each
 * equally likely). */
package net.bytten.inceptus.item

import java.util.Random
import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.{AbstractRegistry, JSONLoader}
import net.bytten.gameutil.RandUtil

class DropPoolRegistry extends AbstractRegistry[Seq[String]] {
  protected val entries: Map[String, Seq[String]] = {
    val json = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/droppools.json")
    json.keySet.asScala.toList.map(id => id -> json.getList(id).asScala.map(_.asString).toList).toMap
  }

  /** One item of the pool; the context (the script) is not consulted by the stand-in. */
  def chooseOne(context: AnyRef, r: Random, pool: String): GameItem =
    ItemRegistry.generate(RandUtil.uniformChoice(r, get(pool)))
}
