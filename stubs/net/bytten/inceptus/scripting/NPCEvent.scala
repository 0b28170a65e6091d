/* Stand-in for the engine's NPC events. The scripts match them with as many fields as they need
 * (Interact(), Interact(who), Message(msg), Message(msg, sender), ...): missing fields read null. */
package net.bytten.inceptus.scripting

import net.bytten.inceptus.model.mob.Mob

sealed abstract class NPCEvent

object NPCEvent {
  /** The event's fields for pattern matching, at any arity the pattern asks for. */
  class Fields(fields: Seq[Any]) extends scala.collection.AbstractSeq[Any] {
    override def lengthCompare(len: Int): Int = 0
    def length: Int = fields.length
    def apply(i: Int): Any = if (i < fields.length) fields(i) else null
    def iterator: Iterator[Any] = fields.iterator
  }

  class Interact(val who: Mob) extends NPCEvent
  object Interact { def unapplySeq(e: Interact): Option[Fields] = Some(new Fields(Seq(e.who))) }

  class Message(val message: Any, val sender: Any) extends NPCEvent
  object Message { def unapplySeq(e: Message): Option[Fields] = Some(new Fields(Seq(e.message, e.sender))) }

  class Death(val killer: Any) extends NPCEvent
  object Death { def unapplySeq(e: Death): Option[Fields] = Some(new Fields(Seq(e.killer))) }

  class Initial extends NPCEvent
  object Initial { def unapply(e: Initial): Boolean = true }

  class Passive extends NPCEvent
  object Passive { def unapply(e: Passive): Boolean = true }
}
