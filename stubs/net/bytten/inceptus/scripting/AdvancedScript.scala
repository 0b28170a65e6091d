/* Stand-in for the engine's continuation-based script: run() is a continuation that suspends at
 * nextFrame and resumes on a later frame. A script may hold several fibers (NPC handlers). */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import assets.Strings
import net.bytten.json.JSON
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.Journal
import net.bytten.inceptus.logic.layer.{Dialogue, TextBoxLayer}
import net.bytten.inceptus.logic.layer.menu.YesNoMenuLayer

class CpsIterable[A](items: Iterable[A]) {
  def cforeach(f: A => Unit @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    val it = items.iterator
    while (it.hasNext) f(it.next())
  }
}

abstract class AdvancedScript[T <: GameObject] extends AbstractScript[T] {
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
  implicit def toCpsIterable[A](items: Iterable[A]): CpsIterable[A] = new CpsIterable(items)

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

  /** While body runs, only this script ticks: the scene and the other scripts wait. */
  def withWorldFrozen[A](body: => A @cpsParam[Unit, Unit]): A @cpsParam[Unit, Unit] = {
    val world = getWorld
    val before = world.frozenBy
    world.frozenBy = this
    if (before == null) engine.print("frozen", "world")
    val r = body
    world.frozenBy = before
    if (before == null) engine.print("unfrozen", "world")
    shiftUnit[A, Unit, Unit](r)
  }

  /** Asks a yes/no question and resumes with the answer once it is closed. */
  def confirm(question: String): Boolean @cpsParam[Unit, Unit] = {
    var result = false
    engine.pushLayer(new YesNoMenuLayer(engine, question, new YesNoMenuLayer.IResultListener {
      def setResult(r: Boolean): Unit = result = r
    }))
    waitUntilTop()
    result
  }

  def getAttachedToPosition: net.bytten.gameutil.Vec2D = getAttachedTo.getPosition

  def getInventory = getPlayerData.getInventory
  def getQuest(id: String): Journal.Quest = getPlayerData.getJournal.getQuest(id)

  def givePlayer(item: GameItem): Unit = {
    getInventory.give(item)
    engine.print("give", item.id)
  }

  /** Vars live in the QUEST persistence, as flags do. */
  def getVar(name: String): Option[JSON] =
    Option(getWorld.getPersist(Persist.Kind.QUEST).getVar(name)).map(_.getValue)
  def setVar(name: String, value: Option[JSON]): Unit =
    getWorld.getPersist(Persist.Kind.QUEST).setVar(name, value.orNull)

  /** Quest flags live in the QUEST persistence, unset reads false. */
  def questFlag(name: String): Boolean = getWorld.getPersist(Persist.Kind.QUEST).getFlag(name)
  def setQuestFlag(name: String, value: Boolean): Unit = {
    getWorld.getPersist(Persist.Kind.QUEST).setFlag(name, value)
    engine.print("flag", name + "=" + value)
  }

  def showText(text: String): Unit = TextBoxLayer.show(engine, "text", text)

  def overlayText(text: String): Unit = engine.print("overlay", text)

  def dialogue(portrait: String): Dialogue = new Dialogue(this, portrait)

  /** The attached NPC's own portrait; none for a block or scene. */
  def dialogue(): Dialogue = dialogue(getAttachedTo match {
    case npc: NPCMob => npc.getPortrait
    case _ => null
  })
}
