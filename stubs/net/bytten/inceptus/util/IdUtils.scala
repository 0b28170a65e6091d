/* Stand-in for the engine's id helpers: a map id is "map:<name>", and a scene of it is
 * "scene:<name>:<child>", the child a name or "x,y". */
package net.bytten.inceptus.util

import net.bytten.gameutil.Vec2I

object IdUtils {
  def childSceneId(mapId: String, child: String): String = "scene:" + mapId.stripPrefix("map:") + ":" + child
  def childSceneId(mapId: String, x: Int, y: Int): String = childSceneId(mapId, x + "," + y)
  def parentMapId(sceneId: String): String = "map:" + sceneId.stripPrefix("scene:").split(":")(0)
  def idLast(id: String): String = id.substring(id.lastIndexOf(':') + 1)
  /** "x,y" as a vector; null when it is not one. */
  def idVec2I(s: String): Vec2I = s.split(",") match {
    case Array(x, y) if x.matches("-?\\d+") && y.matches("-?\\d+") => new Vec2I(x.toInt, y.toInt)
    case _ => null
  }
}
