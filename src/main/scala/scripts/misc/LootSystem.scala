/*
 * Mixin for scripts that draws one item from a named drop pool through the drop-pool registry.
 */
package scripts.misc

import assets.Assets
import java.util.Random
import net.bytten.inceptus.item.DropPoolRegistry
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.scripting.AdvancedScript

trait LootSystem {
  // The self-type is what makes getContext available inside randomLoot.
  this: AdvancedScript[_] =>

  def randomLoot(r: Random, pool: String): GameItem = {
    val dropPools = Assets.getInstance.getRegistry(classOf[DropPoolRegistry])
    // The caller's Random is passed straight through, along with the script context.
    dropPools.chooseOne(getContext, r, pool)
  }

}
