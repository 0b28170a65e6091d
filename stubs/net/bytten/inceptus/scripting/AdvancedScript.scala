/* Stand-in for the engine's continuation-based script: run() is a continuation that suspends at
 * nextFrame and resumes on a later frame. A script may hold several fibers (NPC handlers). */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import assets.Strings
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.Journal
import net.bytten.inceptus.logic.layer.{ConfirmLayer, Dialogue, TextBoxLayer}
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.gameutil.Vec2D
import net.bytten.json.JSON

class CpsIterable[A](items: Iterable[A]) {
  def cforeach(f: A => Unit @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    val it = items.iterator
    while (it.hasNext) f(it.next())
  }
}

abstract class AdvancedScript[T <: GameObject] extends AbstractScript[T] {
  type ContRet = Unit @cpsParam[Unit, Unit]

  protected class Fiber {
    var resume: () => Unit = null
    var done = false
  }

  private var fibers = List[Fiber]()
  private var current: Fiber = null
  private var started = false

  def run(): Unit @cpsParam[Unit, Unit]

  /** Starts body as a fiber of its own; it first runs on this or the next tick. */
  def fork(body: => Unit @cpsParam[Unit, Unit]): Unit = {
    val f = new Fiber
    f.resume = () => reset { body; f.done = true }
    fibers = fibers :+ f
  }

  override def tick(): Unit = {
    if (!started) {
      started = true
      fibers = new Fiber +: fibers
      val main = fibers.head
      main.resume = () => reset { run(); main.done = true }
    }
    for (f <- fibers if !f.done && f.resume != null) {
      val k = f.resume
      f.resume = null
      current = f
      k()
    }
    current = null
    fibers = fibers.filterNot(_.done)
  }

  override def isFinished: Boolean = started && fibers.isEmpty

  def nextFrame(): Unit @cpsParam[Unit, Unit] = {
    val f = current
    shift { k: (Unit => Unit) => f.resume = () => k(()) }
  }

  def cpsPass(): Unit @cpsParam[Unit, Unit] = shiftUnit[Unit, Unit, Unit](())

  def cpsIterable[A](items: Iterable[A]) = new CpsIterable(items)

  def sleep(ms: Double): Unit @cpsParam[Unit, Unit] = {
    val until = engine.getTime + ms
    while (engine.getTime < until) nextFrame()
  }

  def waitUntil(cond: => Boolean): Unit @cpsParam[Unit, Unit] = {
    while (!cond) nextFrame()
  }

  /** Waits until no layer is above the scene. */
  def waitUntilTop(): Unit @cpsParam[Unit, Unit] = waitUntil(engine.topLayer == null)

  def withPlayerFrozen[A](body: => A @cpsParam[Unit, Unit]): A @cpsParam[Unit, Unit] = {
    val scene = getScene
    scene.setPlayerFrozen(true)
    val r = body
    scene.setPlayerFrozen(false)
    shiftUnit[A, Unit, Unit](r)
  }

  def getInventory = getPlayerData.getInventory
  def getQuest(id: String): Journal.Quest = getPlayerData.getJournal.getQuest(id)

  def givePlayer(item: GameItem): Unit = {
    getInventory.give(item)
    engine.print("give", item.id)
  }

  /** Quest flags live in the QUEST persistence, unset reads false. */
  def questFlag(name: String): Boolean = getWorld.getPersist(Persist.Kind.QUEST).getFlag(name)
  def setQuestFlag(name: String, value: Boolean): Unit = {
    getWorld.getPersist(Persist.Kind.QUEST).setFlag(name, value)
    engine.print("flag", name + "=" + value)
  }

  def showText(text: String): Unit = TextBoxLayer.show(engine, "text", text)

  def overlayText(text: String): Unit = engine.print("overlay", text)

  def dialogue(portrait: String): Dialogue = new Dialogue(this, portrait)

  /** The attached NPC's own portrait. */
  def dialogue(): Dialogue = dialogue(getAttachedTo match {
    case n: NPCMob => n.getPortrait
    case _ => null
  })

  // Travel, loot and scene members.

  /** After a teleport the engine offers a save; setSavePointOnTeleport and the fade colours are
   * read by the real engine's transition only (no drawing here). */
  var offerSaveOnTeleport = false
  var setSavePointOnTeleport = true
  var fadeColor = 0
  var fadeTextColor = 0xfff

  /** Moves the player to the scene ("*" is the current world's normalized name), at pos or, with
   * none, where they stand; "[teleport] scene pos". */
  def teleport(sceneId: String, pos: Vec2D): Unit @cpsParam[Unit, Unit] = {
    val player = getPlayerMob
    getWorld.gotoScene(sceneId.replace("*", getPlayerData.getCurrentNormalizedWorldName),
      if (pos != null) pos else player.getPosition)
    if (offerSaveOnTeleport) engine.offerSave()
    cpsPass
  }
  def teleport(sceneId: String): Unit @cpsParam[Unit, Unit] = teleport(sceneId, null)

  /** The centre of a walkable block next to (or under) the attached object. */
  def nearbyFloorPos(): Vec2D = {
    val p = getAttachedToPosition.floor
    val spots = Seq((0, 1), (0, -1), (-1, 0), (1, 0), (0, 0)).map { case (dx, dy) => p.add(dx, dy) }
    val s = getScene
    spots.find(q => q.x >= 0 && q.y >= 0 && q.x < s.getWidth && q.y < s.getHeight && s.getBlock(q).isWalkable)
      .getOrElse(p).toVec2D.add(0.5, 0.5)
  }

  def getAttachedToPosition: Vec2D = getAttachedTo.getPosition

  /** A yes/no question: "[confirm] text"; resumes the frame after it is answered. */
  def confirm(text: String): Boolean @cpsParam[Unit, Unit] = {
    waitUntilTop()
    var answer: Option[Boolean] = None
    engine.pushLayer(new ConfirmLayer(engine, text, yes => answer = Some(yes)))
    waitUntil(answer.isDefined)
    answer.get
  }

  /** A menu of options: "[menu] question"; returns the index (from 0) of the one chosen. */
  def ask(question: String, options: List[String]): Int @cpsParam[Unit, Unit] = {
    waitUntilTop()
    var chosen = -1
    val menu = new Menu(question)
    for ((o, i) <- options.zipWithIndex) menu.add(new MenuItem(o, new MenuItem.IListener {
      def onChoose(item: MenuItem): Unit = chosen = i
    }))
    engine.pushLayer(new MenuLayer(engine, menu, MenuLayer.BLACK_ON_WHITE))
    waitUntil(chosen >= 0)
    chosen
  }

  def getArg[A](i: Int, cls: Class[A]): A = cls.cast(args(i))

  def win(): Unit = engine.win()

  def withWorldFrozen[A](body: => A @cpsParam[Unit, Unit]): A @cpsParam[Unit, Unit] = {
    val scene = getScene
    scene.setWorldFrozen(true)
    val r = body
    scene.setWorldFrozen(false)
    shiftUnit[A, Unit, Unit](r)
  }

  /** "[sound] id" */
  def playSound(id: String): Unit = engine.print("sound", id)

  /** A random that is the same each time for this world, scene and attached object. */
  def getDeterministicRandom(): java.util.Random =
    new java.util.Random(java.util.Objects.hash(Long.box(getWorld.seed), getScene.id, getAttachedToPosition))

  /** What a drop pool may consult about the situation: this script. */
  def getContext(): AdvancedScript[T] = this

  /** The scripts' vars, kept in the QUEST persistence; None when unset. "[var] name=value" */
  def getVar(name: String): Option[JSON] =
    Option(getWorld.getPersist(Persist.Kind.QUEST).getValue("var:" + name)).map(_.asInstanceOf[JSON])
  def setVar(name: String, value: Option[JSON]): Unit = {
    getWorld.getPersist(Persist.Kind.QUEST).setValue("var:" + name, value.orNull)
    engine.print("var", name + "=" + value.getOrElse("none"))
  }

  /** Adds a phone contact: "[contact] id". */
  def giveContact(id: String, portrait: String): Unit = {
    getPlayerData.addPhoneContact(id)
    engine.print("contact", id)
  }
}
