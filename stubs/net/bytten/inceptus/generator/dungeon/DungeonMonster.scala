/* Stand-in for the engine's dungeon monsters, filled from /data/monsters.json (id -> hearts; an
 * unknown id is an error): a monster is an evil mob tagged with its id; nothing of its fighting is
 * simulated. */
package net.bytten.inceptus.generator.dungeon

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.{Mob, MonsterMob}

class DungeonMonster(val id: String, hearts: Double) {
  /** A new monster of this kind for the scene (not yet added to it). */
  def create(scene: Scene, boss: Boolean): Mob = new MonsterMob(scene.makeMobId(), id, hearts)
  override def toString: String = id
}

object DungeonMonster {
  def valueOf(id: String): DungeonMonster = {
    val data = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/monsters.json")
    if (!data.has(id)) throw new IllegalArgumentException("no such monster: " + id)
    new DungeonMonster(id, data.get(id).getDouble("hearts", 1))
  }
}
