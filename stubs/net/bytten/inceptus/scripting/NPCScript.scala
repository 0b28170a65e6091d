/* Stand-in for the engine's NPC behaviour script: behavior() registers handlers for the NPC's
 * events; the script handles Initial once, then each queued event, and Passive when idle. */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import net.bytten.inceptus.model.mob.NPCMob

abstract class NPCScript extends AdvancedScript[NPCMob] {
  type Handler = PartialFunction[NPCEvent, Unit @cpsParam[Unit, Unit]]
  private var handlers = Vector[Handler]()

  def npc: NPCMob = getAttachedTo

  def initNPC(): Unit
  def behavior(): Unit

  def when(h: Handler): Unit = handlers :+= h
  def initially(body: => Unit @cpsParam[Unit, Unit]): Unit = when { case _: NPCEvent.Initial => body }
  def passively(body: => Unit @cpsParam[Unit, Unit]): Unit = when { case _: NPCEvent.Passive => body }

  def handle(ev: NPCEvent): Unit @cpsParam[Unit, Unit] = handlers.find(_.isDefinedAt(ev)) match {
    case Some(h) => h(ev)
    case None => cpsPass
  }

  def run(): Unit @cpsParam[Unit, Unit] = {
    initNPC()
    behavior()
    handle(new NPCEvent.Initial)
    while (true) {
      val ev = if (npc.events.isEmpty) new NPCEvent.Passive else npc.events.poll()
      handle(ev)
      if (ev.isInstanceOf[NPCEvent.Passive]) nextFrame() else cpsPass
    }
  }

  def sprite = npc.getSpriter
  /** The portrait the NPC's own dialogue uses, if it has one. */
  def npcDialogueConfig: Option[String] = None
  override def dialogue(): net.bytten.inceptus.logic.layer.Dialogue = dialogue(npcDialogueConfig.getOrElse(npc.getPortrait))

  def turnToFace(pos: net.bytten.gameutil.Vec2D): Unit = turnMobToFace(npc, pos)
  /** Quarter turns of the NPC, one way or the other. */
  def turn(r: Rotation, times: Int = 1): Unit = {
    val d = net.bytten.gameutil.Direction.CARDINALS
    npc.setDirectionFacing(d(Math.floorMod(d.indexOf(npc.getDirectionFacing) + r.steps * times, 4)))
  }
}

class Rotation(val steps: Int)
class Clockwise extends Rotation(1)
class Anticlockwise extends Rotation(-1)
