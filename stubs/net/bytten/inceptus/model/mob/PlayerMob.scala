/* Stand-in for the engine's player mob: player index 0 is the local player. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.player.PlayerData

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")
  var index = 0
  /** The player flashes red when down to their last heart. */
  def isFlashingRed: Boolean = hearts <= 1

  def this(id: String, data: PlayerData, index: Int) = {
    this(id); this.index = index; tags.add("player" + index); hearts = data.getHearts(index)
  }
}
