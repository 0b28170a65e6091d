/* Stand-in for the engine's id helpers: a map "map:M" has scenes "scene:M:name". */
package net.bytten.inceptus.util

import net.bytten.gameutil.Vec2I

object IdUtils {
  def childSceneId(mapId: String, name: String): String = "scene:" + mapId.stripPrefix("map:") + ":" + name

  /** The map a scene id belongs to; a plain id (no "scene:M:") is a map of its own. */
  def parentMapId(sceneId: String): String = sceneId.split(":") match {
    case Array("scene", m, _*) => "map:" + m
    case _ => "map:" + sceneId
  }

  /** The last part of an id. */
  def idLast(id: String): String = id.substring(id.lastIndexOf(':') + 1)

  /** An id part "x,y" as a vector, else null. */
  def idVec2I(s: String): Vec2I = s.split(",") match {
    case Array(x, y) if x.matches("-?\\d+") && y.matches("-?\\d+") => new Vec2I(x.toInt, y.toInt)
    case _ => null
  }
}
