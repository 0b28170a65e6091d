/* Stand-in for the engine's player mob: player index 0 is the local player. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.player.PlayerData

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")
  var index = 0
  /** The player's logic (fainting and other states). */
  val logicCache = new net.bytten.inceptus.logic.mob.PlayerMobLogic

  def this(id: String, data: PlayerData, index: Int) = {
    this(id); this.index = index; tags.add("player" + index); hearts = data.getHearts(index)
  }
  private var holding: net.bytten.inceptus.item.GameItem = null
  def getHolding = holding
  def setHolding(i: net.bytten.inceptus.item.GameItem): Unit = holding = i
  /** Where a held item is shown, relative to the player. */
  def getHoldingOffset: net.bytten.gameutil.Vec2D = new net.bytten.gameutil.Vec2D(0, -1)
}
