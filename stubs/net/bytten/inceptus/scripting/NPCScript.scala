/* Stand-in for the engine's NPC behaviour script: behavior() registers handlers for the NPC's
 * events; the script handles Initial once, then each queued event, and Passive when idle. */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import net.bytten.inceptus.model.mob.NPCMob

abstract class NPCScript extends AdvancedScript[NPCMob] {
  type Handler = PartialFunction[NPCEvent, Unit @cpsParam[Unit, Unit]]
  private var handlers = Vector[Handler]()

  def npc: NPCMob = getAttachedTo
  def sprite = npc.getSpriter

  /** Leaves a bloodstain where the NPC stands: "[decal] bloodstain x,y". */
  def dropBloodstain(): Unit = engine.print("decal", "bloodstain " + npc.getPosition)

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
}
