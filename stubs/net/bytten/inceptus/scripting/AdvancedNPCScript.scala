/* Stand-in for the engine's behaviour-tree NPC script, written from the scripts' calls: the NPC
 * (and its sprite parts, named in its parts file) is driven by behaviorTree, stepped once a frame;
 * messages sent to the NPC during a frame are what ReceivedMessage sees on the next one. */
package net.bytten.inceptus.scripting

import scala.collection.JavaConverters._
import scala.util.continuations._
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.gameutil.{Direction, Rect2D, Vec2D}
import net.bytten.json.JSON
import net.bytten.inceptus.model.mob.{Mob, NPCMob, PlayerMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.behavior._

/** One sprite part: a mob of its own (the root part's is the NPC) with a named animation state. */
class SpritePart(val name: String, val script: AdvancedNPCScript, val mob: NPCMob, val config: JSON) {
  private var st = "default"
  private var stateStart = 0.0
  val sprite = new Sprite
  var killed = false

  def state: String = st
  /** A state's data may make the part independent (a mob of its own in the scene) and liftable. */
  def state_=(s: String): Unit = {
    val was = st
    st = s
    stateStart = script.now
    val data = stateData
    if (!(mob eq script.npc)) {
      val scene = script.getScene
      if (data.getBoolean("independent", false)) { if (scene.getMob(mob.id) == null) scene.addMob(mob) }
      else if (scene.getMob(mob.id) eq mob) scene.removeMob(mob)
    }
    mob.setLiftable(data.getBoolean("liftable", false))
    // A state set again (each frame, say) restarts its animation but is shown once.
    if (was != s) script.getEngine.print("part", "#" + script.npc.getTags.asScala.mkString(",") + " " + name + "=" + s)
  }
  def reloadState(): Unit = stateStart = script.now

  def stateData: JSON = config.get("states", JSON.`object`()).get(st, JSON.`object`())
  /** Detached from the NPC (its state's data says so), even once its mob is gone. */
  def independent: Boolean = stateData.getBoolean("independent", false)
  /** Relative to the part's position: its data's [x, y, w, h], else a unit square around it. */
  def boundBox: Option[Rect2D] = Some(if (config.has("boundBox")) {
    val b = config.getList("boundBox")
    new Rect2D(b.get(0).asDouble, b.get(1).asDouble, b.get(2).asDouble, b.get(3).asDouble)
  } else new Rect2D(-0.5, -0.5, 1, 1))
  /** An animation lasts the frames its state's data gives, else a fixed count. */
  def animationFrames: Int = stateData.getInt("frames", AdvancedNPCScript.DefaultAnimationFrames)
  def animationDone: Boolean =
    script.now - stateStart >= animationFrames * net.bytten.inceptus.GameEngine.FrameMs - 1e-6

  def position: Vec2D = mob.getPosition
  def position_=(p: Vec2D): Unit = mob.setPosition(p)
  def z: Double = mob.getZ
  def z_=(v: Double): Unit = mob.setZ(v)
  def kill(): Unit = killed = true
  /** The data of the part's current state. */
  def stateConfig: JSON = stateData
  /** Removes the part from its script for good. */
  def destroy(): Unit = { kill(); script.parts -= name; if (script.getScene.getMob(mob.id) eq mob) script.getScene.removeMob(mob) }
  def now: Long = script.now
  /** Height above the root part. */
  def offsetZ: Double = z - script.root.z
  /** Position relative to the root part. */
  def offset: Vec2D = position.subtract(script.root.position)
  def offset_=(o: Vec2D): Unit = position = script.root.position.add(o)
  def offsetZ_=(v: Double): Unit = z = script.root.z + v
  /** The way the part faces (its mob's). */
  def direction: Direction = mob.getDirectionFacing
  def direction_=(d: Direction): Unit = mob.setDirectionFacing(d)
  /** What moves the part, if something does (run by the script that sets it). */
  var controller: Option[Action] = None
  /** The bobbing and shaking offset its picture adds: none, as nothing is drawn. */
  def bobAndShake: Vec2D = new Vec2D(0, 0)
  def seconds: Double = now / 1000.0
}

/** A part's picture settings; nothing is drawn. */
class Sprite {
  private var fixedFrame: Integer = null
  private var lineTarget: Vec2D = null
  private var sheetName: String = null
  def getFixedFrame: Integer = fixedFrame
  def setFixedFrame(f: Integer): Unit = fixedFrame = f
  def setLineTarget(t: Vec2D): Unit = lineTarget = t
  def setSheetName(s: String): Unit = sheetName = s
  private var scale = 1.0
  def setScale(s: Double): Unit = scale = s
}

abstract class AdvancedNPCScript(spriteDef: Option[String]) extends NPCScript {
  val config: JSON = spriteDef.map(p =>
    Assets.getInstance().getLoader(classOf[JSONLoader]).get(p)).getOrElse(JSON.`object`())
  val parts = scala.collection.mutable.Map[String, SpritePart]()
  var root: SpritePart = _
  /** Message payloads sent to the NPC during the last frame. */
  private var inbox = List[Any]()

  /** The behaviour-tree node, as the scripts name it beside the mob action of the same name. */
  type Action = _root_.net.bytten.inceptus.scripting.behavior.Action
  val Action = _root_.net.bytten.inceptus.scripting.behavior.Action

  def behaviorTree: Action
  def runBehaviorTree: Action = behaviorTree

  def initNPC(): Unit = {
    initPosition = npc.getPosition
    npc.setSendHurtMessages(true)   // the tree reads its hits (and its parts') as messages
    // A boss speaks with the portrait its parts file names.
    if (config.has("boss") && npc.getPortrait == null) npc.setPortrait(config.get("boss").getString("portrait"))
    val partsJson = config.get("parts", JSON.`object`())
    val rootName = config.optString("root")
    for (name <- partsJson.keySet.asScala) parts(name) =
      if (name == rootName) new SpritePart(name, this, npc, partsJson.get(name))
      else newPart(name, partsJson.get(name))
    root = parts.getOrElse(rootName, new SpritePart("root", this, npc, JSON.`object`()))
  }

  private def newPart(name: String, conf: JSON): SpritePart = {
    val m = new NPCMob(npc.id + "." + name)
    m.getTags.add(name)
    m.setSendHurtMessages(true)
    m.setPosition(npc.getPosition)
    new SpritePart(name, this, m, conf)
  }

  /** A new part from the parts file's part named by "base". */
  def createPart(conf: JSON): SpritePart = {
    val base = conf.getString("base")
    newPart(base, config.get("parts").get(base, JSON.`object`()))
  }
  def behavior(): Unit = {}

  /** Where the NPC was when its script started. */
  var initPosition: Vec2D = null
  def position: Vec2D = npc.getPosition
  def position_=(p: Vec2D): Unit = npc.setPosition(p)
  def boundBox: Rect2D = new Rect2D(position.x - 0.5, position.y - 0.5, 1, 1)
  def updateParts(): Unit = {}

  protected def killPersist: Persist.Kind = Persist.Kind.SCENE
  private var alive = true

  /** Removes the NPC (from the scene of the kill persistence kind) and ends the script. */
  def kill(): Unit = {
    alive = false
    getScene(killPersist).removeMob(npc.id)
  }

  /** Mobs the script made and looks up by name. */
  val mobs = scala.collection.mutable.Map[String, Mob]()
  /** Named timers: when each was last reset. */
  val timers = scala.collection.mutable.Map[String, Long]()
  def resetTimer(name: String): Unit = timers(name) = now
  /** Messages to the NPC itself, each due at an engine time. */
  private var delayed = List[(Long, Any)]()
  /** Sends the NPC the message after ms milliseconds. */
  def delay(message: Any, ms: Long): Unit = delayed :+= ((now + ms, message))
  /** Drops the delayed messages not yet sent that equal message. */
  def deleteMessages(message: Any): Unit = delayed = delayed.filterNot(_._2 == message)

  /** Moves those parts that are drawn on the NPC (not on their own) by moved. */
  private def carry(moved: Vec2D, ps: Iterable[SpritePart]): Unit =
    if (moved.x != 0 || moved.y != 0)
      for (p <- ps if !(p.mob eq npc) && !p.independent) p.position = p.position.add(moved)

  override def run(): Unit @cpsParam[Unit, Unit] = {
    initOnce()
    behavior()
    val tree = new Coroutine(runBehaviorTree.run())
    var rootWas = npc.getPosition
    while (alive && !tree.done && npc.scene != null && npc.scene.getMobs.contains(npc)) {
      // The parts are drawn on the NPC: where it moved since the last frame, they move with it
      // (what moves a part itself sets its place afterwards); a part on its own stays.
      carry(npc.getPosition.subtract(rootWas), parts.values)
      val (due, later) = delayed.partition(_._1 <= now)
      delayed = later
      due.foreach(d => npc.sendMessage(d._2))
      inbox = npc.events.asScala.toList.collect { case m: NPCEvent.Message => m.message }
      npc.events.clear()
      Action.now = now
      for (p <- parts.values if !(p.mob eq npc) && p.mob.scene == null) p.mob.tick()
      // A state whose data names a next state goes on to it when its animation ends.
      for (p <- parts.values if p.animationDone && p.stateData.has("next")) p.state = p.stateData.getString("next")
      val before = parts.values.map(p => (p, p.position)).toList
      rootWas = npc.getPosition
      tree.step()
      // A move the tree made carries the parts that the step did not place itself.
      carry(npc.getPosition.subtract(rootWas), before.collect { case (p, at) if p.position == at => p })
      rootWas = npc.getPosition
      nextFrame()
    }
  }

  // ---- the script's own nodes ----

  /** Succeeds when a message of the last frame matches (and takes it). */
  def ReceivedMessage(pf: PartialFunction[Any, Unit]): Action =
    Action(shiftUnit[Boolean, Unit, Unit](inbox.find(pf.isDefinedAt) match {
      case Some(m) => inbox = inbox.diff(List(m)); pf(m); true
      case None => false
    }))

  def SetState(states: (String, String)*): Action =
    Action(shiftUnit[Boolean, Unit, Unit] { states.foreach { case (p, s) => parts(p).state = s }; true })

  /** Sets each part's state; a part already in that state starts it again without a new line. */
  def setPartStates(states: (String, String)*): Unit =
    states.foreach { case (p, s) => if (parts(p).state != s) parts(p).state = s else parts(p).reloadState() }

  /** Sets each part to the state its slot holds now. */
  def SetStateDynamic(states: (String, RSlot[String])*): Action =
    Action(shiftUnit[Boolean, Unit, Unit] { states.foreach { case (p, s) => parts(p).state = s.get }; true })

  /** Waits until the animation of the part with that sprite has ended. */
  def waitForAnimation(s: Sprite): Unit @cpsParam[Unit, Unit] = {
    val part = parts.values.find(_.sprite eq s).get
    while (!part.animationDone) nextFrame()
  }

  /** Starts the part's current animation again. */
  def ReloadState(part: String): Action = Action(shiftUnit[Boolean, Unit, Unit] { parts(part).reloadState(); true })

  def WaitForAnimation(part: String): Action = Action {
    while (!parts(part).animationDone) Action.suspend
    true
  }

  def ControlPart(part: String, control: SpritePart => Action): Action =
    Action(control(parts(part)).run())

  def PlaySound(id: RSlot[String]): Action = Action(shiftUnit[Boolean, Unit, Unit] { playSound(id.get); true })
  def SetMusic(id: String): Action = Action(shiftUnit[Boolean, Unit, Unit] { engine.print("music", id); true })

  /** Sleeps n frames. */
  def SleepTicks(n: RSlot[Int]): Action = Action {
    var i = 0
    while (i < n.get) { Action.suspend; i += 1 }
    true
  }

  def Kill(): Action = Action(shiftUnit[Boolean, Unit, Unit] { kill(); true })

  def Explode(): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    getScene.addMob(explosionFactory(getScene.makeMobId()).also(position))
    kill()
    true
  })

  /** The factory is read when the node runs. */
  def Spawn(factory: => (String => Mob), pos: Option[RSlot[Vec2D]] = None): Action =
    Action(shiftUnit[Boolean, Unit, Unit] {
      val m = factory(getScene.makeMobId())
      m.setPosition(pos.map(_()).getOrElse(position))
      getScene.addMob(m)
      true
    })


  /** Moves the NPC one step (its speed) along dir; fails where that would leave the scene. */
  def Step(dir: RSlot[Vec2D]): Action = Action(shiftUnit[Boolean, Unit, Unit](step(dir.get)))
  def StepDir(dir: RSlot[Direction]): Action = Action(shiftUnit[Boolean, Unit, Unit](step(dir.get.toVec2D)))
  def step(dir: Vec2D): Boolean = stepMob(npc, dir)

  def StepBy(vel: RSlot[Vec2D]): Action = Action(shiftUnit[Boolean, Unit, Unit](stepMobBy(npc, vel.get)))
  /** Succeeds when the NPC is more than margin outside the scene. */
  def IsOutsideScene(margin: RSlot[Double]): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    val p = position; val d = margin.get
    p.x < -d || p.y < -d || p.x > getScene.getWidth + d || p.y > getScene.getHeight + d
  })
  def GetPlayerDirection(slot: WSlot[Vec2D]): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    slot := getPlayerMob.getPosition.subtract(position).unit; true
  })
  /** E or W, toward the player. */
  def GetPlayerDirectionX(slot: WSlot[Direction]): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    slot := (if (getPlayerMob.getPosition.x >= position.x) Direction.E else Direction.W); true
  })
  def SetFixedFrame(part: String, frame: Integer): Action =
    Action(shiftUnit[Boolean, Unit, Unit] { parts(part).sprite.setFixedFrame(frame); true })
  /** Leaps up; gravity brings the NPC down. */
  def Jump(): Action = Action(shiftUnit[Boolean, Unit, Unit] { npc.setZVelocity(0.3); true })
  def JumpAndWait(): Action = Action {
    npc.setZVelocity(0.3)
    nextFrame()
    while (!npc.isGrounded) nextFrame()
    true
  }
  def NonBlockingEarthquake(dir: Direction, duration: Int, playSound: Boolean = true): Action =
    Action(shiftUnit[Boolean, Unit, Unit] { nonBlockingEarthquake(); true })
  def ShakeScreen(): Action = Action(shiftUnit[Boolean, Unit, Unit] { engine.print("effect", "shake"); true })

  def startNPCAt(cls: Class[_], pos: Vec2D, args: Any*): Mob = {
    val m = npcFactory(cls, args.map(_.asInstanceOf[AnyRef]): _*)(getScene.makeMobId())
    m.setPosition(pos)
    getScene.addMob(m)
    m.getScript.startScript(getWorld, getScene, getActivator)
    initStarted(m)
    m
  }
  def spawn(factory: String => Mob, pos: Option[Vec2D] = None): Mob = {
    val m = factory(getScene.makeMobId())
    m.setPosition(pos.getOrElse(position))
    getScene.addMob(m)
    m
  }

  def EnableGravity(): Action = Action(shiftUnit[Boolean, Unit, Unit] { npc.setAffectedByGravity(true); true })
  /** Back to a mob's default: affected by gravity. */
  def ResetGravity(): Action = Action(shiftUnit[Boolean, Unit, Unit] { npc.setAffectedByGravity(true); true })
  def Grounded(): Action = Action(shiftUnit[Boolean, Unit, Unit](npc.isGrounded))
  /** Shakes the screen for a second. */
  def Earthquake(dir: Direction = Direction.S): Action = Action {
    nonBlockingEarthquake()
    sleep(1000)
    true
  }

  // ---- what the game would show or play ----

  /** A mob of the script class with its args, started when the scene first ticks it; tagged with
   * the class's name until its script tags it. */
  def npcFactory(cls: Class[_], args: Any*)(id: String): NPCMob = {
    val m = new NPCMob(id)
    m.getTags.add(cls.getSimpleName.toLowerCase)
    m.setScript(new ScriptHook(m, cls, args.map(_.asInstanceOf[AnyRef]).toArray))
    m
  }
  def npcFactory(cls: Class[_], args: Array[AnyRef], id: String): NPCMob = npcFactory(cls, args: _*)(id)
  def deathCloudFactory(id: String): Mob = new net.bytten.inceptus.model.mob.DeathCloudMob(id)
  def explosionFactory(id: String): Mob = new net.bytten.inceptus.model.mob.ExplosionMob(id)

  implicit class Placed(m: Mob) { def also(p: Vec2D): Mob = { m.setPosition(p); m } }

  // ---- more of the script's own nodes (boss fights, part 2) ----

  def Sleep(ms: RSlot[Int]): Action = new net.bytten.inceptus.scripting.behavior.Sleep(ms)
  def RepeatMillis(ms: RSlot[Int], child: Action): Action = new net.bytten.inceptus.scripting.behavior.RepeatMillis(ms, child)

  /** The NPC flashes as hurt: "[damaged] #tag". */
  def Damaged(): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    npc.setDamaged(); engine.print("damaged", npc.describeTags); true
  })
  /** The NPC flashes as dying: "[dying] #tag". */
  def Dying(): Action = Action(shiftUnit[Boolean, Unit, Unit] { engine.print("dying", npc.describeTags); true })

  /** Succeeds while the player stands within the NPC's box. */
  def CollidingWithPlayer(): Action = Action(shiftUnit[Boolean, Unit, Unit] {
    val pm = getPlayerMob
    val b = boundBox
    pm != null && pm.getX >= b.x && pm.getX < b.x + b.w && pm.getY >= b.y && pm.getY < b.y + b.h
  })

  def ShakeScreen(dir: Direction): Action = Action(shiftUnit[Boolean, Unit, Unit] { shakeScreen(dir); true })
  def shakeScreen(dir: Direction): Unit = shakeScreen(dir, 100)
  def shakeScreen(dir: Direction, duration: Long): Unit = engine.print("effect", "shake " + dir)

}

object AdvancedNPCScript {
  val DefaultAnimationFrames = 30

}
