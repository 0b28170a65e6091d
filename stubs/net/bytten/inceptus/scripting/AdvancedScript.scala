/* Stand-in for the engine's continuation-based script: run() is a continuation that suspends at
 * nextFrame and resumes on a later frame. A script may hold several fibers (NPC handlers). */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import assets.Strings
import net.bytten.json.JSON
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.{Mob, NPCMob, PlayerMob}
import net.bytten.gameutil.{Direction, Vec2D}
import scala.collection.JavaConverters._
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.Journal
import net.bytten.inceptus.logic.layer.{Dialogue, TextBoxLayer, TextInputLayer}
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}

object AdvancedScript {
  /** The fiber being run, of whichever script. */
  private[scripting] var running: AnyRef = null

  /** A mob's actions by id: has("sword_swing"). */
  class ActionsOps(actions: java.util.List[net.bytten.inceptus.model.mob.Action]) {
    def has(id: String): Boolean = actions.asScala.exists(_.id == id)
  }
  class CpsUnitOps {
    def flatMap[B](f: Unit => B @cpsParam[Unit, Unit]): B @cpsParam[Unit, Unit] = f(())
    def map[B](f: Unit => B @cpsParam[Unit, Unit]): B @cpsParam[Unit, Unit] = f(())
    def then[B](b: => B @cpsParam[Unit, Unit]): B @cpsParam[Unit, Unit] = b
  }
}
import net.bytten.inceptus.logic.layer.menu.YesNoMenuLayer

class CpsIterable[A](items: Iterable[A]) {
  def cforeach(f: A => Any @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    val it = items.iterator
    while (it.hasNext) f(it.next())
  }
}

abstract class AdvancedScript[T <: GameObject] extends AbstractScript[T] with StoryScripting {
  protected class Fiber {
    var resume: () => Unit = null
    var done = false
    var children = List[Fiber]()
    /** Stops this fiber where it waits, with the fibers it started. */
    def cancel(): Unit = { done = true; resume = null; children.foreach(_.cancel()) }
  }

  private var fibers = List[Fiber]()
  private var current: Fiber = null
  private var started = false

  def run(): Unit @cpsParam[Unit, Unit]

  /** Starts body as a fiber of its own; it first runs on this or the next tick. */
  def fork(body: => Unit @cpsParam[Unit, Unit]): Unit = forkFiber(body)

  protected def forkFiber(body: => Unit @cpsParam[Unit, Unit]): Fiber = {
    val f = new Fiber
    f.resume = () => reset { body; f.done = true }
    fibers = fibers :+ f
    if (current != null) current.children ::= f
    f
  }

  /** Runs the branches side by side until one ends with Some(a); the others are stopped and a is
   * the result. A branch that ends with None runs again on the next frame. */
  def select[A](branches: (() => Option[A] @cpsParam[Unit, Unit])*): A @cpsParam[Unit, Unit] = {
    var result: Option[A] = None
    var fs = Seq[Fiber]()
    fs = branches.map(b => forkFiber {
      var r: Option[A] = None
      while (r.isEmpty && result.isEmpty) {
        r = b()
        if (r.isEmpty) nextFrame() else cpsPass()
      }
      if (result.isEmpty) { result = r; fs.foreach(_.cancel()) }   // the others go no further
    })
    waitUntil(result.isDefined)
    fs.foreach(_.cancel())
    result.get
  }

  /** Runs the branches side by side until all have ended. */
  def join[A](branches: (() => Option[A] @cpsParam[Unit, Unit])*): Unit @cpsParam[Unit, Unit] = {
    val fs = branches.map(b => forkFiber { b(); () })
    waitUntil(fs.forall(_.done))
  }

  override def tick(): Unit = {
    if (!started) {
      started = true
      fibers = new Fiber +: fibers
      val main = fibers.head
      main.resume = () => reset { run(); main.done = true }
    }
    net.bytten.inceptus.scripting.behavior.Coroutine.outerFrame = () => nextFrame()
    val outer = AdvancedScript.running
    for (f <- fibers if !f.done && f.resume != null) {
      val k = f.resume
      f.resume = null
      current = f
      AdvancedScript.running = f
      k()
    }
    current = null
    AdvancedScript.running = outer
    fibers = fibers.filterNot(_.done)
  }

  override def isFinished: Boolean = started && fibers.isEmpty

  /** Inside a behaviour-tree node, the node's frame ends instead. */
  def nextFrame(): Unit @cpsParam[Unit, Unit] = {
    val co = net.bytten.inceptus.scripting.behavior.Coroutine.current
    // Code of this script run by another (a function it handed over) waits in that one's fiber.
    val f = if (current != null) current else AdvancedScript.running.asInstanceOf[Fiber]
    if (co != null) co.suspend() else shift { k: (Unit => Unit) => f.resume = () => k(()) }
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
  def waitUntil(cond: () => Boolean)(implicit d: DummyImplicit): Unit @cpsParam[Unit, Unit] = waitUntil(cond())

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
    waitUntilTop()
    var result = false
    engine.pushLayer(new YesNoMenuLayer(engine, question, new YesNoMenuLayer.IResultListener {
      def setResult(r: Boolean): Unit = result = r
    }))
    waitUntilTop()
    result
  }

  def getAttachedToPosition(): net.bytten.gameutil.Vec2D = getAttachedTo.getPosition

  /** `a flatMap { _ => b }`, `a map { _ => b }` and `a then b` on a suspending Unit: a, then b. */
  implicit def cpsUnitOps(u: Unit): AdvancedScript.CpsUnitOps = new AdvancedScript.CpsUnitOps

  def findMob(tag: String): Option[Mob] = getScene.getMobs.asScala.find(_.getTags.contains(tag))
  def getPlayerMobs(): List[PlayerMob] = getScene.getMobs.asScala.collect { case p: PlayerMob => p }.toList

  def playSound(id: String): Unit = engine.print("sound", id)

  def turnMobToFace(m: Mob, pos: Vec2D): Unit =
    if (pos.distanceTo(m.getPosition) > 0) m.setDirectionFacing(pos.subtract(m.getPosition).nearestCardinalDirection)
  def turnPlayerToFace(pos: Vec2D): Unit = turnMobToFace(getPlayerMob, pos)

  /** One step of the mob's speed in that direction; false (and no step) off the scene, unless the
   * mob may leave it (mayLeaveScene). */
  def stepMob(m: Mob, dir: Vec2D): Boolean = {
    val next = m.getPosition.add(dir.unit.multiply(m.getSpeed))
    val ok = mayLeaveScene(m) || next.x >= 0 && next.y >= 0 && next.x <= getScene.width && next.y <= getScene.height
    if (ok) m.setPosition(next)
    ok
  }
  def stepMob(m: Mob, dir: Direction): Boolean = { m.setDirectionFacing(dir); stepMob(m, dir.toVec2D) }

  /** Walks the mob a step of its speed each frame until it is within `within` of target() (moved
   * here, not by velocity, so that it also walks while its script has the world frozen). */
  def walkMob(m: Mob, target: () => Vec2D, within: Double = 0): Unit @cpsParam[Unit, Unit] = {
    // A walk of one step or less (a mob stepped along each frame) is not shown.
    if (m.getPosition.distanceTo(target()) > within + m.getSpeed) engine.print("walk", m.describe().split(" ")(1) + " to " + target())
    while (m.getPosition.distanceTo(target()) > within + 1e-9) {
      val d = target().subtract(m.getPosition)
      val step = math.min(m.getSpeed, d.magnitude - within)
      m.setDirectionFacing(d.nearestCardinalDirection)
      m.setPosition(m.getPosition.add(d.unit.multiply(step)))
      nextFrame()
    }
  }

  def movePlayer(dir: Direction, dist: Double): Unit @cpsParam[Unit, Unit] = {
    val pm = getPlayerMob
    val to = pm.getPosition.add(dir.toVec2D.multiply(dist))
    walkMob(pm, () => to)
    pm.setDirectionFacing(dir)
  }

  def jump(m: Mob): Unit = engine.print("jump", m.describe().split(" ")(1))
  def jumpAndWait(m: Mob): Unit @cpsParam[Unit, Unit] = { jump(m); sleep(300) }

  /** The ground shakes and the player is taken to that scene, then after runs there (the script
   * goes along for it). */
  def earthquakeTeleport(sceneId: String, pos: Vec2D, after: => Unit @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    val keep = stickToPlayer
    stickToPlayer = true
    earthquake()
    teleport(sceneId, pos)
    after
    stickToPlayer = keep
  }

  /** Asks for a line of text and returns it. */
  def inputText(prompt: String): String @cpsParam[Unit, Unit] = {
    waitUntilTop()
    val l = new TextInputLayer(engine, prompt)
    engine.pushLayer(l)
    waitUntilTop()
    l.result
  }

  def getInventory() = getPlayerData.getInventory
  def getQuest(id: String): Journal.Quest = getPlayerData.getJournal.getQuest(id)
  def getJournal: Journal = getPlayerData.getJournal

  def givePlayer(item: GameItem): Unit = {
    getInventory.give(item)
    engine.print("give", item.id)
  }

  /** Vars live in the QUEST persistence, as flags do. */
  def getVar(name: String): Option[JSON] =
    Option(getWorld.getPersist(Persist.Kind.QUEST).getVar(name)).map(_.getValue)
  def setVar(name: String, value: Option[JSON]): Unit = {
    getWorld.getPersist(Persist.Kind.QUEST).setVar(name, value.orNull)
    engine.print("var", name + "=" + value.getOrElse("none"))
  }

  /** Quest flags live in the QUEST persistence, unset reads false. */
  def questFlag(name: String): Boolean = getWorld.getPersist(Persist.Kind.QUEST).getFlag(name)
  def setQuestFlag(name: String, value: Boolean): Unit = {
    getWorld.getPersist(Persist.Kind.QUEST).setFlag(name, value)
    engine.print("flag", name + "=" + value)
  }

  def freezePlayer(): Unit = getScene.setPlayerFrozen(true)
  def unfreezePlayer(): Unit = getScene.setPlayerFrozen(false)
  def stopPlayerAnimation(): Unit = getPlayerMob.setVelocity(new net.bytten.gameutil.Vec2D(0, 0))
  /** Fades the screen out (or in) over ms, returning when done. */
  def fadeOutBlocking(ms: Double, delay: Double = 0): Unit @cpsParam[Unit, Unit] = {
    engine.print("fade", "out"); sleep(ms + delay)
  }
  def fadeInBlocking(ms: Double, delay: Double = 0): Unit @cpsParam[Unit, Unit] = {
    engine.print("fade", "in"); sleep(ms + delay)
  }

  def showText(text: String): Unit = TextBoxLayer.show(engine, "text", text)

  def overlayText(text: String): Unit = engine.print("overlay", text)

  def dialogue(portrait: String): Dialogue = new Dialogue(this, portrait)

  /** The attached NPC's own portrait; none for a block or scene. */
  def dialogue(): Dialogue = dialogue(getAttachedTo match {
    case npc: NPCMob => npc.getPortrait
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
    val id = sceneId.replace("*", getPlayerData.getCurrentNormalizedWorldName)
    // With no position the player keeps theirs, or stands in the middle when it is off the scene.
    val sc = getWorld.sceneById(id)
    val p = player.getPosition
    val onScene = p.x >= 0 && p.y >= 0 && p.x <= sc.getWidth && p.y <= sc.getHeight
    getWorld.gotoScene(id,
      if (pos != null) pos else if (onScene) p else new Vec2D(sc.getWidth / 2, sc.getHeight / 2))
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

  /** A random that is the same each time for this world, scene and attached object. */
  def getDeterministicRandom(): java.util.Random =
    new java.util.Random(java.util.Objects.hash(Long.box(getWorld.seed), getScene.id, getAttachedToPosition))

  def fadeOutBlocking(ms: Double): Unit @cpsParam[Unit, Unit] = fadeOutBlocking(ms, 0)
  def fadeInBlocking(ms: Double): Unit @cpsParam[Unit, Unit] = fadeInBlocking(ms, 0)

  def walkTo(m: Mob, pos: Vec2D): Unit @cpsParam[Unit, Unit] = walkMob(m, () => pos)
  def walkToWithin(m: Mob, pos: Vec2D, dist: Double): Unit @cpsParam[Unit, Unit] = walkMob(m, () => pos, dist)

  /** A new NPC run by that script with those args, not yet in any scene. */
  def createNPC(cls: Class[_ <: NPCScript], args: AnyRef*): NPCMob = {
    val m = new NPCMob(getScene.makeMobId())
    m.setScript(new ScriptHook(m, cls, args.toArray))
    m
  }

  /** The tile of the first block (column by column) with that registry name. */
  def findBlock(name: String): Option[net.bytten.gameutil.Vec2I] = {
    val s = getScene
    (for (x <- 0 until s.getWidth; y <- 0 until s.getHeight if s.getBlock(x, y).blockConfigId == name)
      yield new net.bytten.gameutil.Vec2I(x, y)).headOption
  }

  /** A death puff where the mob is: "[burst] #tags". */
  def burst(m: Mob): Unit = engine.print("burst", m.describe().split(" ")(1))

  implicit def toActionsOps(actions: java.util.List[net.bytten.inceptus.model.mob.Action]): AdvancedScript.ActionsOps =
    new AdvancedScript.ActionsOps(actions)

  /** Runs body on the mob with that tag, if there is one and body takes it. */
  def withMob(tag: String)(body: PartialFunction[Mob, Unit @cpsParam[Unit, Unit]]): Unit @cpsParam[Unit, Unit] =
    findMob(tag) match {
      case Some(m) if body.isDefinedAt(m) => body(m)
      case _ => cpsPass
    }

  /** What a drop pool may consult about the situation: this script. */
  def getContext(): AdvancedScript[T] = this

  /** A portrait given as JSON rather than a file. */
  def dialogue(portrait: net.bytten.json.JSON): Dialogue = new Dialogue(this, portrait)

  /** Puts a contact in the player's phone. */
  def giveContact(id: String, portrait: String, silent: Boolean = false): Unit =
    if (!getPlayerData.hasPhoneContact(id)) {
      getPlayerData.addPhoneContact(new net.bytten.inceptus.player.PhoneContact(id, portrait))
      engine.print("contact", id)
    }



  /** The enemies of the scene are gone. */
  def clearEnemies(): Unit = for (m <- getScene.getAlignedMobs(net.bytten.inceptus.model.mob.Mob.Alignment.EVIL).toArray)
    getScene.removeMob(m.asInstanceOf[net.bytten.inceptus.model.mob.Mob])

  /** A new NPC in the scene, run by that script. */
  def startNPC(cls: Class[_ <: NPCScript]): NPCMob = {
    val m = new NPCMob(getScene.makeMobId())
    val hook = new ScriptHook(m, cls)
    m.setScript(hook)
    m.startedBy = this
    getScene.addMob(m)
    hook.startScript(getWorld, getScene, getActivator)
    initStarted(m)
    m
  }

  /** A script that starts an NPC has it set up at once (its tags, hearts...). */
  protected def initStarted(m: Mob): Unit = m.running match {
    case s: NPCScript => s.initOnce()
    case _ =>
  }

  /** Runs body once a frame for ms. */
  def forMillis(ms: Double, body: => Unit @cpsParam[Unit, Unit])(implicit d: DummyImplicit): Unit @cpsParam[Unit, Unit] =
    forMillis(ms)(body)

  def walkToWithin(m: Mob, target: () => Vec2D, dist: Double): Unit @cpsParam[Unit, Unit] = walkMob(m, target, dist)

  /** Walks the mob that far in that direction at its speed. */
  def moveMob(m: Mob, dir: Direction, dist: Double): Unit @cpsParam[Unit, Unit] = {
    val to = m.getPosition.add(dir.toVec2D.multiply(dist))
    walkMob(m, () => to)
    m.setDirectionFacing(dir)
  }

  /** Whether pos (the attached object's position) is more than margin tiles outside the scene. */
  def isOutsideScene(margin: Double, pos: Vec2D): Boolean =
    pos.x < -margin || pos.y < -margin || pos.x > getScene.getWidth + margin || pos.y > getScene.getHeight + margin
  def isOutsideScene(margin: Double): Boolean = isOutsideScene(margin, getAttachedToPosition)

  /** A portrait whose lines are shown over the scene (over the fight), one box at a time. */
  def overlayDialogue(portrait: String): Dialogue = dialogue(portrait)

  /** The NPC's logic (its pathing). */
  def getLogic(m: Mob): net.bytten.inceptus.logic.mob.NPCMobLogic =
    m.logicCache.asInstanceOf[net.bytten.inceptus.logic.mob.NPCMobLogic]
}
