/* Stand-in for the engine's item registry, filled from /data/items.json: an unknown id is an
 * error, as in the real registry. */
package net.bytten.inceptus.item

import assets.Assets
import net.bytten.assets.JSONLoader

object ItemRegistry {
  def items = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/items.json")

  def generate(id: String): GameItem = {
    if (!items.has(id)) throw new IllegalArgumentException("no such item: " + id)
    new GameItem(id, items.get(id))
  }
}
