/* Stand-in for the engine's dungeon map generator: only the blueprint parameters that the world
 * keeps for each dungeon (theme, equipment key, prize, boss), read back from their JSON. */
package net.bytten.inceptus.generator.mapgen

import net.bytten.json.JSON
import net.bytten.inceptus.item.{GameItem, ItemRegistry}

object DungeonMapGenerator {
  class Theme(val id: String)

  class Params {
    var theme: Theme = null
    var equipmentKey: GameItem = null
    var prize: GameItem = null
    var bossId: String = null

    def fromJSON(json: JSON): Unit = {
      theme = new Theme(json.getString("theme"))
      equipmentKey = ItemRegistry.generate(json.getString("equipmentKey"))
      prize = ItemRegistry.generate(json.getString("prize"))
      bossId = json.getString("bossId")
    }
  }
}
