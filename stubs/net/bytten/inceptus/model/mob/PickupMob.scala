/* Stand-in for the engine's pickup: an item lying in the scene; picking it up gives the item
 * and starts its after-picked-up hook. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.scripting.ScriptHook

class PickupMob(id: String, val item: GameItem) extends Mob(id) {
  tags.add("pickup:" + item.id)
  private var canBePickedUp = true
  private var onAfterPickedUp: ScriptHook = null
  var ignoreEvilMobs, fallFromSky = false
  def setSparkle(b: Boolean): Unit = {}
  def setCanBePickedUp(b: Boolean): Unit = canBePickedUp = b
  def setIgnoreEvilMobs(b: Boolean): Unit = ignoreEvilMobs = b
  def setFallFromSky(b: Boolean): Unit = fallFromSky = b
  def getItem: GameItem = item
  def getOnAfterPickedUp: ScriptHook = onAfterPickedUp
  def setOnAfterPickedUp(h: ScriptHook): Unit = onAfterPickedUp = h
}
