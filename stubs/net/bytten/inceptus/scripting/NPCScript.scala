/* Stand-in for the engine's NPC behaviour script: behavior() registers handlers for the NPC's
 * events; the script handles Initial once, then each queued event, and Passive when idle. The
 * passive behaviour runs beside the handlers and is broken off when an event comes. The script
 * ends when its NPC is gone or the player has left the NPC's scene. */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.mob.{Mob, NPCMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.view.Spriter

abstract class NPCScript extends AdvancedScript[NPCMob] {
  type Handler = PartialFunction[NPCEvent, Any @cpsParam[Unit, Unit]]
  private var handlers = Vector[Handler]()
  private var passive: () => Unit @cpsParam[Unit, Unit] = null
  private var passiveRun: Fiber = null
  private var everyFrame = Vector[() => Unit]()

  def npc: NPCMob = getAttachedTo
  def sprite: Spriter = npc.getSpriter

  /** Leaves a bloodstain where the NPC stands: "[decal] bloodstain x,y". */
  def dropBloodstain(): Unit = engine.print("decal", "bloodstain " + npc.getPosition)

  def initNPC(): Unit
  def behavior(): Unit

  /** The portrait file the NPC speaks with, if it has its own. */
  def npcDialogueConfig: Option[String] = None
  def npcDialogue(): net.bytten.inceptus.logic.layer.Dialogue = dialogue()
  override def dialogue(): net.bytten.inceptus.logic.layer.Dialogue =
    dialogue(npcDialogueConfig.getOrElse(npc.getPortrait))

  def when(h: Handler): Unit = handlers :+= h
  def initially(body: => Any @cpsParam[Unit, Unit]): Unit = when { case _: NPCEvent.Initial => body }
  /** What the NPC does when idle; a later call replaces it. */
  def passively(body: => Unit @cpsParam[Unit, Unit]): Unit = passive = () => body
  /** Runs f once each frame, beside the handlers. */
  def eachFrame(f: () => Unit): Unit = everyFrame :+= f

  def handle(ev: NPCEvent): Unit @cpsParam[Unit, Unit] = handlers.find(_.isDefinedAt(ev)) match {
    case Some(h) => h(ev); ()
    case None => if (ev.isInstanceOf[NPCEvent.Passive] && passive != null) {
      if (handlers.exists(_.isDefinedAt(new NPCEvent.Death(null)))) {
        // An NPC that handles its death stops what it does when idle as soon as it dies.
        val f = forkFiber { passive() }
        waitUntil(f.done || npc.events.toArray.exists(_.isInstanceOf[NPCEvent.Death]))
        f.cancel()
      } else passive()
    } else cpsPass
  }

  /** Starts the passive behaviour anew unless it is running or the NPC is dying. */
  private def startPassive(): Unit @cpsParam[Unit, Unit] = {
    if (passive != null && npc.getState != -1 && (passiveRun == null || passiveRun.done)) {
      val body = passive
      passiveRun = forkFiber(body())
    }
    cpsPass
  }

  override def tick(): Unit = {
    everyFrame.foreach(_())
    super.tick()
  }

  private var initialized = false
  /** The NPC is set up once: as soon as a script starts it (startNPC), else on its first frame. */
  def initOnce(): Unit = if (!initialized) { initialized = true; initNPC() }

  def run(): Unit @cpsParam[Unit, Unit] = {
    initOnce()
    if (npc.scene == null || npc.scene.getMob(npc.id) == null) cpsPass else {
      behavior()
      handle(new NPCEvent.Initial)
      while (!attachedTo.gone && (npc.scene eq getScene)) {
        if (!npc.events.isEmpty) {
          if (passiveRun != null) passiveRun.cancel()
          handle(npc.events.poll())
        } else {
          val idle = new NPCEvent.Passive
          if (handlers.exists(_.isDefinedAt(idle))) handle(idle)
          else startPassive()
          nextFrame()
        }
      }
    }
  }

  def turnToFace(pos: Vec2D): Unit = turnMobToFace(npc, pos)
  /** One step of the NPC's speed that way; false (and no step) off the scene. */
  def stepNPC(dir: Direction): Boolean = stepMob(npc, dir)
  def jump(): Unit = jump(npc)
  def jumpAndWait(): Unit @cpsParam[Unit, Unit] = jumpAndWait(npc)

  def walkTo(pos: Vec2D): Unit @cpsParam[Unit, Unit] = walkMob(npc, () => pos)
  def walkTo(pos: () => Vec2D): Unit @cpsParam[Unit, Unit] = walkMob(npc, pos)
  def walkToWithin(pos: Vec2D, dist: Double): Unit @cpsParam[Unit, Unit] = walkMob(npc, () => pos, dist)
  def walkToWithin(pos: () => Vec2D, dist: Double): Unit @cpsParam[Unit, Unit] = walkMob(npc, pos, dist)
  def moveNPC(dir: Direction, dist: Double): Unit @cpsParam[Unit, Unit] = {
    val to = npc.getPosition.add(dir.toVec2D.multiply(dist))
    walkMob(npc, () => to)
    npc.setDirectionFacing(dir)
  }
  def leapTo(pos: Vec2D): Unit @cpsParam[Unit, Unit] = { jump(); walkMob(npc, () => pos) }
  def leapTo(pos: () => Vec2D): Unit @cpsParam[Unit, Unit] = { jump(); walkMob(npc, pos) }

  /** The nearest point one tile outside the scene. */
  def exitPos: Vec2D = {
    val p = npc.getPosition
    val sc = getScene
    Seq(new Vec2D(-1, p.y), new Vec2D(sc.width + 1, p.y), new Vec2D(p.x, -1), new Vec2D(p.x, sc.height + 1))
      .minBy(_.distanceTo(p))
  }
  /** Walks out of the scene and is gone (from the scene of that persistence kind). */
  def walkOff(kind: Persist.Kind): Unit @cpsParam[Unit, Unit] = {
    val to = exitPos
    walkMob(npc, () => to)
    getScene(kind).removeMob(npc.id)
  }
  def walkOff(): Unit @cpsParam[Unit, Unit] = walkOff(Persist.Kind.SCENE)
  def leapOff(): Unit @cpsParam[Unit, Unit] = { jump(); walkOff() }

  /** A death puff where the NPC is; the NPC stays. */
  def burst(): Unit = burst(npc)

  /** A random sequence fixed by this NPC's id and scene, the same on every visit. */
  override def getDeterministicRandom(): java.util.Random = new java.util.Random((getScene.id + "/" + npc.id).hashCode)

  /** Quarter turns of the NPC, one way or the other. */
  def turn(r: Rotation, times: Int = 1): Unit = {
    val d = net.bytten.gameutil.Direction.CARDINALS
    npc.setDirectionFacing(d(Math.floorMod(d.indexOf(npc.getDirectionFacing) + r.steps * times, 4)))
  }
}

class Rotation(val steps: Int)
class Clockwise extends Rotation(1)
class Anticlockwise extends Rotation(-1)
