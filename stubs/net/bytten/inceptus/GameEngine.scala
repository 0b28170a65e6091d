/* Stand-in for the game engine: the frame loop, the layer stack, the world and the player. What
 * the game would show or play is printed as one line, "[kind] text". */
package net.bytten.inceptus

import scala.collection.mutable.ArrayBuffer
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.logic.layer.Layer
import net.bytten.inceptus.player.{LocalPlayer, PlayerData}

class GameEngine {
  var out: java.io.PrintStream = System.out
  val errors = ArrayBuffer[Throwable]()
  private val layers = ArrayBuffer[Layer]()
  private var time = 0.0
  private var world: IWorld = null
  /** Scene scripts that the engine puts on every scene the player enters. */
  var sceneScripts = Vector[Class[_]]()
  private val playerData = new PlayerData(this)
  private val localPlayer = new LocalPlayer(this)
  platform.PlatformAPI.engine = this
  platform.PlatformAPI.achievements.clear()
  net.bytten.inceptus.frontend.FrontendConfig.getConfig.clear()

  private val config = new GameEngine.Config

  def getConfig(): GameEngine.Config = config
  /** The players' controls: the game keys held down (the runner holds none). */
  private val controls = new IGameControls
  def getControls: IGameControls = controls
  /** The play time shown with a save; paused at an ending. */
  private val playTimer = new GameEngine.PlayTimer(this)
  def getPlayTimer: GameEngine.PlayTimer = playTimer
  def getTime: Double = time
  /** What draws the game: nothing is drawn here. */
  def getViewService(): AnyRef = new net.bytten.inceptus.frontend.view.ViewDrawer

  /** Saves the game: "[save] scene". */
  def save(slot: AnyRef): Unit = {
    world.getPersist(net.bytten.inceptus.persist.Persist.Kind.WORLD).setVar("saveFileVersion", new net.bytten.json.JSON(net.bytten.inceptus.util.Version.getVersionString))
    print("save", world.getScene.id)
  }

  /** Offers a save: "[confirm] ui/common:saveOffer"; yes saves. */
  def offerSave(): Unit = pushLayer(new logic.layer.menu.YesNoMenuLayer(this, "ui/common:saveOffer",
    new logic.layer.menu.YesNoMenuLayer.IResultListener { def setResult(yes: Boolean): Unit = if (yes) save(null) }))

  /** The game is won: "[win] game over". */
  def win(): Unit = print("win", "game over")
  def getWorld: IWorld = world
  def getPlayerData: PlayerData = playerData
  def getLocalPlayer: LocalPlayer = localPlayer
  def getPlayer: LocalPlayer = localPlayer

  def newWorld(sceneId: String, playerPos: Vec2D): IWorld = {
    world = new IWorld(this)
    // The world's dungeons, as world generation would lay them out: a blueprint for each.
    val dungeons = assets.Assets.getInstance.getLoader(classOf[net.bytten.assets.JSONLoader]).get("/data/dungeons.json")
    for (i <- 0 until dungeons.size) world.getPersist(persist.Persist.Kind.WORLD).setVar(
      "blueprint:map:" + playerData.getCurrentNormalizedWorldName + "-dungeon" + i, dungeons.get(i))
    world.gotoScene(sceneId, playerPos)
    world
  }

  def topLayer: Layer = layers.lastOption.orNull
  def pushLayer(l: Layer): Unit = layers += l
  def popLayer(l: Layer): Unit = if (layers.contains(l)) { layers -= l; l.onRemoved() }
  def popLayer(): Unit = topLayer match { case null => case l => popLayer(l) }

  /** One frame: the top layer ticks, or, with no layer, the world and its scripts. */
  def tick(): Unit = {
    time += GameEngine.FrameMs
    val top = topLayer
    if (top != null) top.tick() else world.tick()
  }

  def print(kind: String, text: String): Unit = out.println("[" + kind + "] " + text)

  def error(where: String, e: Throwable): Unit = {
    errors += e
    print("error", where + ": " + e)
    e.getStackTrace.take(4).foreach(f => out.println("    at " + f))
  }
}

object GameEngine {
  /** The game's settings: story mode (no board id), no extra puns, no extra damage; the runner
   * takes them from the system properties config.boardId, config.extraPuns, config.extraDamage. */
  class Config {
    var boardId: String = System.getProperty("config.boardId")
    var extraPuns = java.lang.Boolean.getBoolean("config.extraPuns")
    var extraDamage = java.lang.Boolean.getBoolean("config.extraDamage")
    def getBoardId(): String = boardId
    def isExtraPuns: Boolean = extraPuns
    var heartContainersEnabled = true
    def isHeartContainersEnabled: Boolean = heartContainersEnabled
    def isExtraDamage: Boolean = extraDamage
  }

  val FrameMs: Double = 1000.0 / 60

  class PlayTimer(engine: GameEngine) {
    var paused = false
    def pause(): Unit = { paused = true; engine.print("timer", "paused") }
  }
}
