/* Stand-in for the engine's drop pools, filled from /data/droppools.json (pool -> item ids, each
 * equally likely). */
package net.bytten.inceptus.item

import java.util.Random
import scala.collection.JavaConverters._
import net.bytten.assets.AbstractRegistry
import net.bytten.gameutil.RandUtil
import net.bytten.json.JSON

class DropPoolRegistry extends AbstractRegistry[Seq[String]]("/data/droppools.json") {
  def make(id: String, j: JSON): Seq[String] = j.asList.asScala.map(_.asString).toList

  /** One item of the pool; the context (the script) is not consulted by the stand-in. */
  def chooseOne(context: AnyRef, r: Random, pool: String): GameItem =
    ItemRegistry.generate(RandUtil.uniformChoice(r, get(pool).asJava))
}
