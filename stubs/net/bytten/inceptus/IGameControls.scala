/* Stand-in for the engine's game controls, written from the scripts' calls: for each player, the
 * game keys held down. The runner holds none down. */
package net.bytten.inceptus

import net.bytten.inceptus.util.Key

class IGameControls {
  private val players = java.util.Arrays.asList(new IGameControls.IPlayerControls)
  def getPlayerControls: java.util.List[IGameControls.IPlayerControls] = players
}

object IGameControls {
  class IPlayerControls {
    val down = new java.util.HashSet[Key]()
    def isControlDown(k: Key): Boolean = down.contains(k)
  }
}
