/* Stand-in for the engine's scene-id helpers: ids are "map:<name>" and "<map id>:<child>". */
package net.bytten.inceptus.util

import net.bytten.gameutil.Vec2I

object IdUtils {
  def childSceneId(mapId: String, child: String): String = mapId + ":" + child
  def parentMapId(sceneId: String): String = sceneId.substring(0, sceneId.lastIndexOf(':'))
  def idLast(id: String): String = id.substring(id.lastIndexOf(':') + 1)
  /** "x,y" as a vector, else null. */
  def idVec2I(s: String): Vec2I = s.split(",") match {
    case Array(x, y) if (x + y).matches("-?\\d+-?\\d+") => new Vec2I(x.toInt, y.toInt)
    case _ => null
  }
}
