/*
 * Picks the loot by generating an item from the registry, keyed by the first script argument.
 */
package scripts

import net.bytten.inceptus.item.{ItemRegistry, GameItem}

class LootFallScript extends RandomLootFallScript {
  override def chooseLoot(): GameItem = ItemRegistry.generate(arg[String](0))
}
