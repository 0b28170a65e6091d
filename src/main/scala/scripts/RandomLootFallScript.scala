/*
 * Random loot variant whose clearScript drops the enemies-defeated hook and whose pickups fall
 * from the sky.
 */
package scripts

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.PickupMob

class RandomLootFallScript extends RandomLootScript {
  override protected def clearScript(blk: Block) {
    blk.setOnEnemiesDefeated(null)
  }

  override protected def modifyPickupLocalScene(pickup: PickupMob) {
    pickup.setFallFromSky(true)
  }
}
