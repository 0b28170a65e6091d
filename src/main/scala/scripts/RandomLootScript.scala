/*
 * Chooses the item with randomLoot from the pool in argument 0, using the deterministic random.
 */
package scripts

import net.bytten.inceptus.item.GameItem
import scripts.misc.LootSystem

class RandomLootScript extends DropLootScript with LootSystem {
  def pool: String = arg[String](0)

  override def chooseLoot(): GameItem = {
    randomLoot(getDeterministicRandom, pool)
  }
}
