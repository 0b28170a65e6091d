/* Stand-in for the engine's id helpers: a map "map:M" has scenes "scene:M:name". */
package net.bytten.inceptus.util

object IdUtils {
  def childSceneId(mapId: String, name: String): String = "scene:" + mapId.stripPrefix("map:") + ":" + name

  /** The map a scene id belongs to; a plain id (no "scene:M:") is a map of its own. */
  def parentMapId(sceneId: String): String = sceneId.split(":") match {
    case Array("scene", m, _*) => "map:" + m
    case _ => "map:" + sceneId
  }
}
