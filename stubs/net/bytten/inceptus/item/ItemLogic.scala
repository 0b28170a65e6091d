/* Stand-in for the engine's item logic: using an item takes one from the inventory and is printed
 * as `[use] ITEM`; the stand-in plays no effect of its own. */
package net.bytten.inceptus.item

import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.player.PlayerData

class ItemLogic {
  def onUse(item: GameItem, world: IWorld, user: Mob, pd: PlayerData, target: AnyRef, fromScript: Boolean): Unit = {
    pd.getInventory.remove(item)
    world.engine.print("use", item.id)
  }
}
