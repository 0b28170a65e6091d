/* Stand-in for the engine's scene: a block grid and its mobs. One scene object per id holds the
 * live state; the views of other persistence kinds share it and mark the mobs added through them. */
package net.bytten.inceptus.model

import scala.collection.JavaConverters._
import net.bytten.gameutil.{Vec2D, Vec2I}
import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.{Mob, PlayerMob}
import net.bytten.inceptus.persist.Persist

class Scene(val id: String, val width: Int, val height: Int, val world: IWorld) extends GameObject {
  private var kind = Persist.Kind.SCENE
  private var live = this
  private var mobs = new java.util.ArrayList[Mob]()
  private var blocks = Array.tabulate(width, height)((x, y) => new Block(new Vec2I(x, y), 0))
  private var views = Map[Persist.Kind, Scene]()
  private var nextMobId = 0
  private var playerFrozen = false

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
    m.scene = live
    m.persistKind = kind
    if (!mobs.contains(m)) {
      mobs.add(m)
      if (!m.isInstanceOf[PlayerMob]) world.engine.print("spawn", m.describe())
    }
  }

  def removeMob(id: String): Unit = mobs.asScala.find(_.id == id).foreach { m =>
    mobs.remove(m)
    world.engine.print("remove", m.describe())
  }

  def removeMob(m: Mob): Unit = removeMob(m.id)
  def getMob(id: String): Mob = mobs.asScala.find(_.id == id).orNull
  def getMobs: java.util.List[Mob] = mobs
  /** The scene this one stands for; none for a plain scene. */
  def getRedirect: String = null
  /** A blank scene is of the plain biome. */
  def getPrimaryBiomeId: String = "plain"

  def getPlayerMobs: java.util.List[PlayerMob] = mobs.asScala.collect { case p: PlayerMob => p }.asJava
  def getPlayerMob: PlayerMob = mobs.asScala.collectFirst { case p: PlayerMob => p }.orNull

  def getBlock(x: Int, y: Int): Block = blocks(x)(y)
  def getBlock(pos: Vec2I): Block = getBlock(pos.x, pos.y)
  /** The block at x, y clamped onto the scene. */
  def getBlockBounded(x: Int, y: Int): Block = getBlock(math.max(0, math.min(width - 1, x)), math.max(0, math.min(height - 1, y)))

  private var music: String = null
  def getMusic: String = live.music
  def setMusic(id: String): Unit = if (live.music != id) { live.music = id; world.engine.print("music", id) }

  def getWidth: Int = width
  def getHeight: Int = height
  def getAlignedMobs(a: Mob.Alignment): java.util.List[Mob] =
    new java.util.ArrayList[Mob](mobs.asScala.filter(_.getAlignment == a).asJava)

  def isWorldFrozen: Boolean = world.frozenBy != null

  def isPlayerFrozen: Boolean = live.playerFrozen
  def setPlayerFrozen(frozen: Boolean): Unit = if (live.playerFrozen != frozen) {
    live.playerFrozen = frozen
    world.engine.print(if (frozen) "frozen" else "unfrozen", "player")
  }

  /** Called when the player enters: what was added under the SCENE kind is gone. */
  def enter(): Unit = mobs.removeIf(m => m.persistKind == Persist.Kind.SCENE && !m.isInstanceOf[PlayerMob])

  def tick(): Unit = for (m <- mobs.asScala.toList) {
    if (m.getScript != null && m.running == null) m.getScript.startScript(world, this, null)
    m.tick()
  }
}
