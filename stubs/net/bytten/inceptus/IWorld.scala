/* Stand-in for the engine's world: its scenes, persistence kinds and running scripts. */
package net.bytten.inceptus

import scala.collection.mutable
import scala.collection.JavaConverters._
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.{Mob, PlayerMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.LocalPlayer
import net.bytten.inceptus.util.Version
import net.bytten.json.JSON
import net.bytten.inceptus.scripting.{AbstractScript, IScript, ScriptHook}

class IWorld(val engine: GameEngine) {
  private val scenes = mutable.Map[String, Scene]()
  private val persists = Persist.Kind.values.map(k => k -> new Persist(k, this)).toMap
  private var scene: Scene = null
  private var scripts = Vector[IScript[_]]()
  private val saveFile = new SaveFile(engine)
  private var endOfTick = Vector[Runnable]()
  /** While set, only this script ticks: the scene and other scripts wait. */
  var frozenBy: IScript[_] = null

  /** Generated maps: map id -> the map file it is made from (see TMXMapGenerator). */
  private val blueprints = mutable.Map[String, String]()

  def getScene: Scene = scene
  def getPlayer: LocalPlayer = engine.getLocalPlayer
  def sceneById(id: String): Scene = scenes.getOrElseUpdate(id, new Scene(id, 20, 12, this))
  def getPersist(kind: Persist.Kind): Persist = persists(kind)
  def getScripts: Seq[IScript[_]] = scripts
  private val worldTimer = new IWorld.WorldTimer
  /** Game time in the world: it runs while the world ticks. */
  def getWorldTimer: IWorld.WorldTimer = worldTimer

  def addScript(s: IScript[_]): Unit = scripts :+= s
  def getSaveFile: SaveFile = saveFile
  /** Whether the player may save (the fridge battle turns it off): "[save] enabled|disabled". */
  private var saveEnabled = true
  def setSaveEnabled(b: Boolean): Unit = { saveEnabled = b; engine.print("save", if (b) "enabled" else "disabled") }
  def atEndOfTick(r: Runnable): Unit = endOfTick :+= r
  /** The generated scenes (map ids start with "map:"). */
  def getMaps: java.util.List[Scene] =
    new java.util.ArrayList(scenes.values.filter(_.id.startsWith("map:")).toSeq.sortBy(_.id).asJava)
  def removeScene(id: String): Unit = if (scenes.remove(id).isDefined) engine.print("erase", id)

  def gotoScene(player: LocalPlayer, id: String, listener: IWorld.SceneLoadListener): Unit = {
    gotoScene(id, scene.getPlayerMob.getPosition)
    listener.onLoad(scene)
  }

  /** The world's name (its normalized form names its maps) and the seed of its deterministic randoms. */
  var name = "World"
  def normalizedName: String = name.toLowerCase.replaceAll("[^a-z0-9]", "")
  var seed = 0L
  private val generatedMaps = mutable.Set[String]()
  persists(Persist.Kind.WORLD).setVar("saveFileVersion", new JSON(Version.getVersionString))


  /** Generates a map (blank scenes on demand) once: "[generate] mapId from source". */
  def generateMap(mapId: String, source: String): Unit = if (generatedMaps.add(mapId)) {
    blueprints(mapId) = source
    sceneById(mapId)
    engine.print("generate", mapId + " from " + source)
  }
  /** The scene was made, or its map was generated. */
  def knowsScene(id: String): Boolean =
    scenes.contains(id) || generatedMaps(net.bytten.inceptus.util.IdUtils.parentMapId(id))
  def getMap(mapId: String): net.bytten.inceptus.model.GameMap = if (!generatedMaps(mapId)) null else {
    val res = blueprints.get(mapId).filter(getClass.getResource(_) != null)
    val json = res.map(assets.Assets.getInstance.getLoader(classOf[net.bytten.assets.JSONLoader]).get(_))
    new net.bytten.inceptus.model.GameMap(mapId, json.fold(1)(_.getInt("width", 1)), json.fold(1)(_.getInt("height", 1)))
  }

  def playSound(id: String, sceneId: String): Unit = engine.print("sound", id)

  /** Moves the player (and what follows the player) into scene id at pos. */
  def gotoScene(id: String, pos: Vec2D): Unit = {
    val player = if (scene == null) new PlayerMob("player") else scene.getPlayerMob
    // Coming back into the scene one is in (over an edge linked to itself) keeps its mobs and their
    // scripts; the scene's own scripts start again, and the NPCs they started are gone with them.
    val same = scene != null && scene.id == id
    if (scene != null) {
      scene.removeMob(player.id)
      val was = scripts
      scripts = scripts.filter {
        case s: AbstractScript[_] => s.stickToPlayer || s.attachedTo.isInstanceOf[PlayerMob] ||
          same && (s.attachedTo match { case m: Mob => !m.isGone case _ => false })
        case _ => true
      }
      if (same) for (m <- scene.getMobs.asScala.toList if was.contains(m.startedBy) && !scripts.contains(m.startedBy))
        scene.removeMob(m.id)
    }
    scene = sceneById(id)
    engine.getPlayerData.visit(id)
    if (!same) { scene.enter(); populate(scene) }
    player.setPosition(pos)
    player.setInitialScenePosition(pos)
    scene.addMob(player)
    engine.print("teleport", id + " " + pos)
    for (cls <- engine.sceneScripts) new ScriptHook(scene, cls).startScript(this, scene, null)
    if (scene.getOnSceneLoad != null) scene.getOnSceneLoad.startScript(this, scene, null)
    scene.startBlockHooks(_.onSceneLoad)
  }

  /** A scene of a generated map is blank; its map file, if there is one (plainest form: for each
   * child scene, the NPCs with their tags, positions and optional script and portrait, or pickups),
   * adds the NPCs as it loads. */
  private def populate(sc: Scene): Unit = {
    val mapId = net.bytten.inceptus.util.IdUtils.parentMapId(sc.id)
    for (res <- blueprints.get(mapId) if getClass.getResource(res) != null) {
      val json = assets.Assets.getInstance.getLoader(classOf[net.bytten.assets.JSONLoader]).get(res)
      val child = net.bytten.inceptus.util.IdUtils.idLast(sc.id)
      if (json.has(child)) for (m <- json.getList(child).asScala) {
        val npc = if (m.getBoolean("pickup", false))
          new net.bytten.inceptus.model.mob.PickupMob(sc.makeMobId(),
            net.bytten.inceptus.item.ItemRegistry.generate(m.getString("item")))
        else new net.bytten.inceptus.model.mob.NPCMob(sc.makeMobId())
        npc.setTags(m.getString("tag"))
        npc.setPosition(new Vec2D(m.getDouble("x"), m.getDouble("y")))
        npc match {
          case n: net.bytten.inceptus.model.mob.NPCMob =>
            if (m.has("portrait")) n.setPortrait(m.getString("portrait"))
            if (m.has("script")) n.setScript(new ScriptHook(n, Class.forName(m.getString("script"))))
          case _ =>
        }
        sc.addMob(npc)
      }
    }
  }

  /** The behaviour script of a mob that was removed from its scene: it is ticked no more. */
  private def mobGone(s: IScript[_]): Boolean = s match {
    case a: AbstractScript[_] => a.attachedTo match {
      case m: Mob => (m.running eq s) && m.scene != null && !m.scene.getMobs.contains(m)
      case _ => false
    }
    case _ => false
  }

  def tick(): Unit = {
    worldTimer.total += GameEngine.FrameMs
    if (frozenBy == null) scene.tick()
    for (s <- scripts if frozenBy == null || (s eq frozenBy)) {
      if (s.isFinished || mobGone(s)) scripts = scripts.filterNot(_ eq s)
      else try s.tick() catch {
        case scala.util.control.NonFatal(e) => // an AssertionError too
          engine.error(s.getClass.getName, e)
          scripts = scripts.filterNot(_ eq s)
      }
    }
    if (frozenBy != null && !scripts.contains(frozenBy)) frozenBy = null
    val queued = endOfTick
    endOfTick = Vector()
    queued.foreach(_.run())
    scene.showBlockChanges()
  }
}

object IWorld {
  trait SceneLoadListener {
    def onLoad(scene: Scene): Unit
  }

  class WorldTimer {
    var total = 0.0
    def getTotal: Long = total.toLong
  }
}
