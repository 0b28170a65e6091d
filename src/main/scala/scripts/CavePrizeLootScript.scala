/*
 * Cave prize loot, drawn from a tier-based pool, falls from the sky, centered in the scene.
 */
package scripts

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.PickupMob

class CavePrizeLootScript extends RandomLootFallScript {
  def tier = arg[java.lang.Integer](0)
  /**
   * Tiers above two share one pool; for example, tier 5 gives cavePrize2 and tier 1 gives
   * cavePrize1.
   */
  override def pool = "cavePrize"+Math.min(tier.intValue(), 2)
  
  override protected def modifyPickup(pickup: PickupMob) {
    super.modifyPickup(pickup)
    pickup.setPosition(new Vec2D(
        getScene.getWidth/2.0,
        getScene.getHeight/2.0))
    pickup.setFallFromSky(true)
  }
  
  override protected def modifyPickupLocalScene(pickup: PickupMob) {
    super.modifyPickupLocalScene(pickup)
    pickup.setFallFromSky(true)
  }
}
