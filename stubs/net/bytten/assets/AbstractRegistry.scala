/* Stand-in for the engine's registries: entries read from a data file (an object of id -> entry
 * config); an unknown id is an error. */
package net.bytten.assets

import assets.Assets
import net.bytten.json.JSON

abstract class AbstractRegistry[T](path: String) {
  def make(id: String, config: JSON): T
  private lazy val data = Assets.getInstance().getLoader(classOf[JSONLoader]).get(path)
  private val made = scala.collection.mutable.Map[String, T]()
  def get(id: String): T = made.getOrElseUpdate(id, {
    if (!data.has(id)) throw new IllegalArgumentException("no such entry in " + path + ": " + id)
    make(id, data.get(id))
  })
}
