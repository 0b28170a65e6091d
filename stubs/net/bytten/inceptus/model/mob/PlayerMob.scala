/* Stand-in for the engine's player mob. */
package net.bytten.inceptus.model.mob

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")
  private var holding: net.bytten.inceptus.item.GameItem = null
  def getHolding = holding
  def setHolding(i: net.bytten.inceptus.item.GameItem): Unit = holding = i
  /** Where a held item is shown, relative to the player. */
  def getHoldingOffset: net.bytten.gameutil.Vec2D = new net.bytten.gameutil.Vec2D(0, -1)
}
