/* Stand-in for the engine's asset registry: assets by id, filled from a data file; an unknown id
 * is an error. */
package net.bytten.assets

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.json.JSON

abstract class AbstractRegistry[T](path: String) {
  protected def make(id: String, config: JSON): T

  private lazy val data = Assets.getInstance.getLoader(classOf[JSONLoader]).get(path)
  lazy val assets: Seq[T] = data.keySet.asScala.toSeq.sorted.map(id => make(id, data.get(id)))

  def get(id: String): T =
    if (data.has(id)) make(id, data.get(id)) else throw new IllegalArgumentException("no such asset: " + id)
}
