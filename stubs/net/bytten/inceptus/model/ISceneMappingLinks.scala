/* Stand-in for the engine's scene mapping links: the warp info a scene carries, and warps. */
package net.bytten.inceptus.model

import net.bytten.gameutil.Vec2D

class ISceneMappingLinks {
  var warpInfo: ISceneMappingLinks.WarpInfo = null
  def getWarpInfo: ISceneMappingLinks.WarpInfo = warpInfo
  /** Set for a town's scenes: its house doors. */
  var townInfo: ISceneMappingLinks.TownInfo = null
  def getTownInfo: ISceneMappingLinks.TownInfo = townInfo
}

object ISceneMappingLinks {
  /** A town scene's doors (tile centres), where its people come and go. */
  class TownInfo(val townDoors: java.util.List[Vec2D])

  /** A place the player can warp to: a scene (or a redirect scene id) and a position there. */
  class WarpInfo(val warpRedirect: String, val warpPos: Vec2D, val enabled: Boolean) {
    def this(warpPos: Vec2D, enabled: Boolean) = this(null, warpPos, enabled)
    override def toString: String = warpRedirect + "@" + warpPos
  }
}
