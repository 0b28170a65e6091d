/* Stand-in for the engine's dungeon map generator: only the blueprint parameters that the world
 * keeps for each dungeon (read back by the scripts), no map generation. */
package net.bytten.inceptus.generator.mapgen

import net.bytten.inceptus.item.{GameItem, ItemRegistry}
import net.bytten.json.JSON

object DungeonMapGenerator {
  class Theme(val id: String)

  /** A dungeon's blueprint: its theme, the equipment key found in it, its prize and its boss. */
  class Params {
    var theme: Theme = null
    var equipmentKey: GameItem = null
    var prize: GameItem = null
    var bossId: String = null

    def fromJSON(json: JSON): Unit = {
      theme = new Theme(json.getString("theme"))
      equipmentKey = ItemRegistry.generate(json.getString("equipmentKey"))
      prize = ItemRegistry.generate(json.getString("prize"))
      bossId = json.getString("boss")
    }
  }
}
