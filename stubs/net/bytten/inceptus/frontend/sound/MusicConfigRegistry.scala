/* Stand-in for the engine's music registry, filled from /data/music.json (track id -> whether it
 * is silent); there is no sound, a track is its id. */
package net.bytten.inceptus.frontend.sound

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.JSONLoader

class MusicConfig(val id: String, silent: Boolean) {
  def isSilent: Boolean = silent
  def getName(): String = id
}

class MusicConfigRegistry {
  private val json = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/music.json")
  val assets: java.util.List[MusicConfig] =
    json.keySet.asScala.toList.sorted.map(id => new MusicConfig(id, json.get(id).getBoolean("silent", false))).asJava

  def get(id: String): MusicConfig = assets.asScala.find(_.id == id)
    .getOrElse(throw new IllegalArgumentException("no such music: " + id))
}

object MusicConfigRegistry {
  def get: MusicConfigRegistry = Assets.getInstance.getRegistry(classOf[MusicConfigRegistry])
}
