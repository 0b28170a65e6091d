/* Stand-in for the engine's item registry, filled from /data/items.json: an unknown id is an
 * error, as in the real registry. */
package net.bytten.inceptus.item

import assets.Assets
import net.bytten.assets.JSONLoader

/** The registry as an asset: an item's entry, from which a new item is made. */
class ItemRegistry {
  def get(id: String): ItemRegistry.Entry = { ItemRegistry.generate(id); new ItemRegistry.Entry(id) }
}

object ItemRegistry {
  class Entry(id: String) { def generate: GameItem = ItemRegistry.generate(id) }

  def items = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/items.json")

  def generate(id: String): GameItem = {
    if (!items.has(id)) throw new IllegalArgumentException("no such item: " + id)
    new GameItem(id, items.get(id))
  }
}
