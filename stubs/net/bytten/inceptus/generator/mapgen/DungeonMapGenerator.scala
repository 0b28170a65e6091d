/* Stand-in for the engine's dungeon map generator: only its params, read from a dungeon
 * blueprint (theme, boss, equipment key and prize items). */
package net.bytten.inceptus.generator.mapgen

import net.bytten.json.JSON
import net.bytten.inceptus.item.{GameItem, ItemRegistry}

object DungeonMapGenerator {
  class Theme(val id: String)
  class Params {
    var theme: Theme = null
    var bossId: String = null
    var equipmentKey: GameItem = null
    var prize: GameItem = null
    def fromJSON(j: JSON): Unit = {
      theme = new Theme(j.getString("theme"))
      bossId = j.getString("boss")
      equipmentKey = ItemRegistry.generate(j.getString("equipmentKey"))
      prize = ItemRegistry.generate(j.getString("prize"))
    }
  }
}
