/* Stand-in for the engine's dungeon monsters, filled from /data/monsters.json (an unknown id is an
 * error): a monster is an evil mob tagged with its id; nothing of its fighting is simulated. */
package net.bytten.inceptus.generator.dungeon

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.{Mob, NPCMob}

class DungeonMonster(val id: String) {
  /** A new monster for the scene (not yet added); boss-room monsters are not made here. */
  def create(scene: Scene, inBossRoom: Boolean): Mob = {
    val m = new NPCMob(scene.makeMobId())
    m.setTags(id.toLowerCase)
    m.setAlignment(Mob.Alignment.EVIL)
    m
  }
  override def toString: String = id
}

object DungeonMonster {
  def valueOf(id: String): DungeonMonster = {
    val all = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/monsters.json")
    if (!all.has(id)) throw new IllegalArgumentException("no such monster: " + id)
    new DungeonMonster(id)
  }
}
