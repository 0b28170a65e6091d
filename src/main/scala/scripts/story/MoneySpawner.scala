/*
 * Spawns a burst of coin pickups over about 900 ms, each launched upward and outward in a random
 * direction from one fixed point.
 */
package scripts.story

import scala.util.continuations._

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.ParticleEffectMob
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.AdvancedScript

class MoneySpawner extends AdvancedScript[ParticleEffectMob] {

  /**
   * Lazy, so the offset point is computed once, on first use, and shared by every coin.
   */
  lazy val spawnPos = getAttachedToPosition add (0.5, 0)

  override def run(): Unit @cpsParam[Unit, Unit] = {
    var delay = 0
    forMillis(900) {
      spawnCoin()
      // each coin waits a little longer than the one before
      delay += 10
      sleep(delay)
    }
  }

  def spawnCoin() {
    val coin = ItemRegistry.generate("COIN")
    val mob = new PickupMob(getScene.makeMobId(), coin)
    mob.setZ(1)

    mob.setPosition(spawnPos)
    // Normalising before scaling gives every coin the same speed of 1/8, with only the direction
    // random.
    val vel = new Vec2D(Math.random()*2-1, Math.random()*2-1).unit.multiply(1.0/8)
    mob.setPhysics(mob.getPhysics.setVelocity(vel).setFriction(0.2))
    mob.setZVelocity(1.0/8)

    getScene.addMob(mob)
  }

}
