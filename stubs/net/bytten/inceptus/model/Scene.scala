/* Stand-in for the engine's scene: a block grid and its mobs. One scene object per id holds the
 * live state; the views of other persistence kinds share it and mark the mobs added through them. */
package net.bytten.inceptus.model

import scala.collection.JavaConverters._
import net.bytten.gameutil.{Direction, Vec2D, Vec2I}
import net.bytten.inceptus.model.screeneffect.ScreenEffect
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.{Mob, PlayerMob}
import net.bytten.inceptus.persist.Persist

class Scene(val id: String, val width: Int, val height: Int, val world: IWorld) extends GameObject {
  private var kind = Persist.Kind.SCENE
  private var live = this
  // Copy-on-write: a script may remove mobs while it goes through them, as in the game.
  private var mobs = new java.util.concurrent.CopyOnWriteArrayList[Mob]()
  /** The MAP kind's own record: the map's mobs as generated, kept when the live scene loses them. */
  private val mapRecord = new java.util.ArrayList[Mob]()
  private var blocks = Array.tabulate(width, height) { (x, y) => val b = new Block(new Vec2I(x, y), 0); b.scene = this; b }
  private var views = Map[Persist.Kind, Scene]()
  private var nextMobId = 0
  private var playerFrozen = false
  private val mappingLinks = new ISceneMappingLinks
  private var links = Map[net.bytten.gameutil.Direction, String]()

  def getPosition(): Vec2D = new Vec2D(0, 0)
  def getNearestPlayer(pos: Vec2D): PlayerMob = getPlayerMob
  /** A full-screen effect (shaking, tile gaps...): only named when set. */
  def setScreenEffect(e: AnyRef): Unit = if (e != null) world.engine.print("effect", e.getClass.getSimpleName)

  def asKind(k: Persist.Kind): Scene =
    if (k == Persist.Kind.SCENE) live
    else live.views.getOrElse(k, {
      val v = new Scene(id, width, height, world)
      v.kind = k; v.live = live; v.mobs = mobs; v.blocks = blocks
      live.views += k -> v
      v
    })

  def makeMobId(): String = { live.nextMobId += 1; id + "-mob" + live.nextMobId }
  def makeMobId(name: String): String = name

  def addMob(m: Mob): Unit = {
    val p = m.getPosition
    if (m.scene == null) m.addedOffScene = p.x < 0 || p.y < 0 || p.x > width || p.y > height
    m.scene = live
    m.persistKind = kind
    if (kind == Persist.Kind.MAP && !mapRecord.contains(m)) mapRecord.add(m)
    m.gone = false
    if (!mobs.contains(m)) {
      mobs.add(m)
      if (!m.isInstanceOf[PlayerMob]) world.engine.print("spawn", m.describe())
    }
  }

  def removeMob(id: String): Unit = mobs.asScala.find(_.id == id).foreach { m =>
    if (kind == Persist.Kind.MAP) mapRecord.remove(m)
    mobs.remove(m)
    m.gone = true
    if (!m.isInstanceOf[PlayerMob]) world.engine.print("remove", m.describe())
  }

  def removeMob(m: Mob): Unit = removeMob(m.id)

  def getMob(id: String): Mob = mobs.asScala.find(_.id == id).orNull
  def getMobs(): java.util.List[Mob] = if (kind == Persist.Kind.MAP) mapRecord else mobs
  /** The scene this one stands for; none for a plain scene. */
  def getRedirect: String = null
  /** A blank scene is of the plain biome. */
  def getPrimaryBiomeId: String = "plain"
  def getPrimaryBiome: net.bytten.inceptus.generator.Biome =
    assets.Assets.getInstance.getRegistry(classOf[net.bytten.inceptus.generator.BiomeRegistry]).get(getPrimaryBiomeId)

  def getPlayerMobs(): java.util.List[PlayerMob] = mobs.asScala.collect { case p: PlayerMob => p }.asJava
  def getPlayerMob(): PlayerMob = mobs.asScala.collectFirst { case p: PlayerMob => p }.orNull

  def getBlock(x: Int, y: Int): Block = blocks(x)(y)
  def getBlock(pos: Vec2I): Block = getBlock(pos.x, pos.y)
  /** The block at x, y clamped onto the scene. */
  /** Block changes are shown once a frame: a block that ends the frame changed prints
   * "[block] x,y=index" (a change undone within the frame shows nothing). */
  private val changing = scala.collection.mutable.LinkedHashMap[Block, Int]()
  def blockChanging(b: Block): Unit = if (!changing.contains(b)) changing(b) = b.getIndex
  def showBlockChanges(): Unit = {
    for ((b, before) <- changing if b.getIndex != before)
      world.engine.print("block", b.id.x + "," + b.id.y + "=" + b.getIndex)
    changing.clear()
  }
  def getBlockBounded(x: Int, y: Int): Block = getBlock(math.max(0, math.min(width - 1, x)), math.max(0, math.min(height - 1, y)))
  def getBlockBounded(pos: Vec2I): Block = getBlockBounded(pos.x, pos.y)
  def getMappingLinks: ISceneMappingLinks = live.mappingLinks

  /** Plays a track of the music registry: "[music] id". */
  def setMusic(id: String): Unit = {
    // null: the scene's music is none.
    if (id != null) net.bytten.inceptus.frontend.sound.MusicConfigRegistry.get.get(id)
    live.music = id
    world.engine.print("music", id)
  }

  /** Links this scene's edge in that direction to another scene: "[link] scene dir -> target"; a
   * disabled link (" disabled") is no exit. */
  def setSceneLink(dir: net.bytten.gameutil.Direction, target: String, enabled: Boolean): Unit = {
    live.links += dir -> target
    live.disabledLinks = if (enabled) live.disabledLinks - dir else live.disabledLinks + dir
    world.engine.print("link", id + " " + dir + " -> " + target + (if (enabled) "" else " disabled"))
  }
  private var disabledLinks = Set[Direction]()
  /** The scene the edge in that direction is an exit to; null for none (or a disabled link). */
  def getExit(d: Direction): String = if (live.disabledLinks(d)) null else getSceneLink(d)

  def getWidth(): Int = width
  def getHeight(): Int = height
  def getAlignedMobs(a: Mob.Alignment): java.util.List[Mob] =
    new java.util.ArrayList[Mob](mobs.asScala.filter(_.getAlignment == a).asJava)

  def isWorldFrozen: Boolean = world.frozenBy != null

  def isPlayerFrozen: Boolean = live.playerFrozen
  def setPlayerFrozen(frozen: Boolean): Unit = if (live.playerFrozen != frozen) {
    live.playerFrozen = frozen
    world.engine.print(if (frozen) "frozen" else "unfrozen", "player")
  }

  // Scene state the story scripts set: what the game would draw or play is printed.
  private var music: String = null
  private var paletteKind = Scene.PaletteKind.NORMAL
  private val sceneTags = new java.util.LinkedHashSet[String]()
  private var appearances = Vector(new BlockAppearance("default", null, "default", null))
  private var onSceneLoad: ScriptHook = null

  def getMusic: String = live.music
  def getPaletteKind: Scene.PaletteKind.Value = live.paletteKind
  def setPaletteKind(k: Scene.PaletteKind.Value): Unit = { live.paletteKind = k; world.engine.print("palette", id + " " + k) }
  /** The scene id the edge in that direction leads to; null for none. */
  def getSceneLink(d: Direction): String = live.links.get(d).orNull
  def getTags: java.util.Set[String] = live.sceneTags
  private var screenEffect: ScreenEffect = null
  def getScreenEffect: ScreenEffect = live.screenEffect
  def setScreenEffect(e: ScreenEffect): Unit = {
    live.screenEffect = e
    world.engine.print("effect", if (e == null) "none" else e.toString)
  }
  def setOverridingGlitchMusic(b: Boolean): Unit = {}
  /** Picture effects of the glitch (colour fringes, a shifted picture): nothing is drawn. */
  def setChromaticAberration(a: Float): Unit = {}
  def setGlitchShift(v: Vec2D): Unit = {}
  /** Hides the HUD's item bindings or its hearts. */
  def setHideBindings(b: Boolean): Unit = world.engine.print("hud", "bindings " + (if (b) "hidden" else "shown"))
  def setHideHealth(b: Boolean): Unit = world.engine.print("hud", "health " + (if (b) "hidden" else "shown"))
  private var primaryBiomeId: String = null
  def setPrimaryBiomeId(id: String): Unit = primaryBiomeId = id
  private var topImageLayers = Vector[Scene.ImageLayer]()
  /** A picture drawn over the scene (a title card that lingers). */
  def addTopImageLayer(l: Scene.ImageLayer): Unit = live.topImageLayers :+= l
  def setHideGlitches(b: Boolean): Unit = world.engine.print("glitches", if (b) "hidden" else "shown")
  /** The VCR glitch shift of the picture; null for none. */
  def setVcrGlitchRange(v: Vec2D): Unit = {}
  /** The tile sheets the scene is drawn with: one plain sheet for a blank scene. */
  def getAppearanceCount(): Int = live.appearances.size
  def getAppearance(i: Int): BlockAppearance = live.appearances(i)
  def setAppearance(i: Int, a: BlockAppearance): Unit = live.appearances = live.appearances.updated(i, a)
  /** A script started each time the player enters this scene. */
  def getOnSceneLoad: ScriptHook = live.onSceneLoad
  def setOnSceneLoad(h: ScriptHook): Unit = live.onSceneLoad = h

  /** Called when the player enters: what was added under the SCENE kind is gone. */
  def enter(): Unit = { mobs.removeIf(m => m.persistKind == Persist.Kind.SCENE && !m.isInstanceOf[PlayerMob]); hadEvil = false }

  /** Starts that hook of each block that has one. */
  def startBlockHooks(hook: Block => ScriptHook): Unit =
    for (col <- blocks; b <- col; h <- Option(hook(b))) h.startScript(world, this, null)
  private var hadEvil = false

  def tick(): Unit = {
    for (m <- mobs.asScala.toList) {
      if (m.getScript != null && m.running == null) m.getScript.startScript(world, this, null)
      m.tick()
    }
    // The last evil monster dying (or gone) fires the blocks' enemies-defeated hooks.
    val evil = mobs.asScala.exists(m => m.getAlignment == Mob.Alignment.EVIL && m.getState != -1)
    if (hadEvil && !evil) startBlockHooks(_.onEnemiesDefeated)
    hadEvil = evil
    // A scene with glitched blocks glitches the players in it.
    if (blocks.exists(_.exists(_.isGlitch))) getPlayerMob.setGlitched(true)
  }
}

object Scene {
  object PaletteKind extends Enumeration { val NORMAL, GRAY, GRAYISH = Value }
  /** A picture at a place in the scene. */
  class ImageLayer(val image: AnyRef, val pos: Vec2D, val size: Vec2D, val tiled: Boolean)
}

/** A tile sheet of the scene with its colours and palette. */
class BlockAppearance(var tileSheetName: String, val colors: AnyRef, val paletteName: String, val paletteVariant: AnyRef) {
  def setTileSheetName(s: String): Unit = tileSheetName = s
}
