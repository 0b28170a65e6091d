/*
 * Creates pickup mobs and plays two frame-by-frame animations as continuation-based script steps.
 * One drops a sparkling pickup from the top of the scene onto a mob. The other plays a sound,
 * pushes a fade layer and lifts a pickup out of the scene. Each grantPower overload ends in the
 * pickup-and-target version.
 */
package scripts.story.misc

import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.logic.layer.FadeLayer
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations._

trait Power {
  // The self-type gives these methods the scene, engine, frame and sound helpers of the
  // AdvancedScript they are mixed into.
  this: AdvancedScript[_] =>
  
  def powerPickup(item: GameItem) = {
    val pickup = new PickupMob(getScene.makeMobId(), item)
    pickup.setIgnoreEvilMobs(true)
    pickup.setFallFromSky(false)
    getScene.addMob(pickup)
    pickup
  }
  
  def grantPower(item: GameItem): Unit@cpsParam[Unit,Unit] =
    grantPower(powerPickup(item))
  
  def grantPower(item: GameItem, target: Mob): Unit@cpsParam[Unit,Unit] =
    grantPower(powerPickup(item), target)
    
  def grantPower(pickup: PickupMob): Unit@cpsParam[Unit,Unit] =
    // The target defaults to the player mob.
    grantPower(pickup, getPlayerMob)
  
  def grantPower(pickup: PickupMob, target: Mob): Unit@cpsParam[Unit,Unit] =
    withWorldFrozen {
      pickup.setPosition(target.getPosition)
      pickup.setZ(getScene.getHeight)
      pickup.setSparkle(true)
      
      // drop the pickup from the top of the scene onto the target
      val speed = 0.125
      // The loop stops once z is at or below 0.25, and z is then set to 0, because 0.125 steps
      // need not land exactly on the ground; from a height of 10, 78 steps reach 0.25.
      while (pickup.getZ > 0.25) {
        pickup.setZ(pickup.getZ-speed)
        nextFrame()
      }
      pickup.setZ(0)
    }
    
  def powerExit(power: PickupMob): Unit@cpsParam[Unit,Unit] = {
    sleep(200)
    
    getScene.addMob(power)
    nextFrame()
    
    withWorldFrozen {
      playSound("powerfreed")
      val fade = new FadeLayer(getEngine,1365,-1,1)
      getEngine.pushLayer(fade)
      
      waitUntilTop()
      
      // accelerate the power upwards until it leaves the scene
      val accn = 0.03125
      // Speed grows by accn every frame, so the first three frames raise z by 0.0625, 0.09375 and
      // 0.125.
      var speed = 0.0625
      while (power.getZ < getScene.getHeight) {
        power.setZ(power.getZ+speed)
        speed += accn
        nextFrame()
      }
    }
  }
}
