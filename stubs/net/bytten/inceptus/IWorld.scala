/* Stand-in for the engine's world: its scenes, persistence kinds and running scripts. */
package net.bytten.inceptus

import scala.collection.mutable
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.{Mob, PlayerMob}
import net.bytten.inceptus.persist.{Persist, WorldPersist}
import net.bytten.inceptus.util.Version
import net.bytten.json.JSON
import net.bytten.inceptus.scripting.{AbstractScript, IScript, ScriptHook}

class IWorld(val engine: GameEngine) {
  private val scenes = mutable.Map[String, Scene]()
  private val persists = Persist.Kind.values.map(k => k -> (if (k == Persist.Kind.WORLD) new WorldPersist(this) else new Persist(k, this))).toMap
  private var scene: Scene = null
  private var scripts = Vector[IScript]()

  def getScene: Scene = scene
  def sceneById(id: String): Scene = scenes.getOrElseUpdate(id, new Scene(id, 20, 12, this))
  def getPersist(kind: Persist.Kind): Persist = persists(kind)
  def getScripts: Seq[IScript] = scripts

  def addScript(s: IScript): Unit = scripts :+= s

  /** The world's name (its normalized form names its maps) and the seed of its deterministic randoms. */
  var name = "World"
  def normalizedName: String = name.toLowerCase.replaceAll("[^a-z0-9]", "")
  var seed = 0L
  private var timeMs = 0.0
  private val generatedMaps = mutable.Set[String]()
  persists(Persist.Kind.WORLD).asInstanceOf[WorldPersist].setVar("saveFileVersion", new JSON(Version.getVersionString))

  /** World time: advances with each frame the world ticks. */
  object worldTimer { def getTotal: Long = timeMs.toLong }
  def getWorldTimer = worldTimer

  /** Generates a map (blank scenes on demand) once: "[generate] mapId from source". */
  def generateMap(mapId: String, source: String): Unit = if (generatedMaps.add(mapId))
    engine.print("generate", mapId + " from " + source)
  def isGenerated(mapId: String): Boolean = generatedMaps(mapId)

  def playSound(id: String, sceneId: String): Unit = engine.print("sound", id)

  /** Moves the player (and what follows the player) into scene id at pos. */
  def gotoScene(id: String, pos: Vec2D): Unit = {
    val player = if (scene == null) new PlayerMob("player") else scene.getPlayerMob
    if (scene != null) {
      scene.removeMob(player.id)
      scripts = scripts.filter {
        case s: AbstractScript[_] => s.stickToPlayer || s.attachedTo.isInstanceOf[PlayerMob]
        case _ => true
      }
    }
    scene = sceneById(id)
    scene.enter()
    player.setPosition(pos)
    scene.addMob(player)
    engine.print("teleport", id + " " + pos)
    for (cls <- engine.sceneScripts) new ScriptHook(scene, cls).startScript(this, scene, null)
  }

  def tick(): Unit = {
    timeMs += GameEngine.FrameMs
    scene.tick()
    for (s <- scripts) {
      if (s.isFinished) scripts = scripts.filterNot(_ eq s)
      else try s.tick() catch {
        case e: Exception =>
          engine.error(s.getClass.getName, e)
          scripts = scripts.filterNot(_ eq s)
      }
    }
  }
}
