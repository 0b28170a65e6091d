/* Stand-in for the engine's pickup: an item lying in the scene; picking it up gives the item
 * and starts its after-picked-up hook. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.scripting.ScriptHook

class PickupMob(id: String, item: GameItem) extends Mob(id) {
  private var onAfterPickedUp: ScriptHook = null
  var ignoreEvilMobs, shadow, fallFromSky = false
  var zVelocity = 0.0

  def getItem: GameItem = item
  def setIgnoreEvilMobs(b: Boolean): Unit = ignoreEvilMobs = b
  def setShadow(b: Boolean): Unit = shadow = b
  def setFallFromSky(b: Boolean): Unit = fallFromSky = b
  def setZVelocity(v: Double): Unit = zVelocity = v
  def getOnAfterPickedUp: ScriptHook = onAfterPickedUp
  def setOnAfterPickedUp(h: ScriptHook): Unit = onAfterPickedUp = h

  override def describe(): String = "PickupMob " + item.id + " " + super.describe().split(" ", 3)(2)
}
