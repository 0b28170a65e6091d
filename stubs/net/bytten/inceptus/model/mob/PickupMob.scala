/* Stand-in for the engine's pickup: an item lying in the scene. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.GameItem

class PickupMob(id: String, val item: GameItem) extends Mob(id) {
  tags.add("pickup:" + item.id)
  private var canBePickedUp = true
  def setSparkle(b: Boolean): Unit = {}
  def setCanBePickedUp(b: Boolean): Unit = canBePickedUp = b
  def setIgnoreEvilMobs(b: Boolean): Unit = {}
  def setFallFromSky(b: Boolean): Unit = {}
}
