/* Stand-in for the engine's quest journal: each quest is not started, in progress or complete. */
package net.bytten.inceptus.player

import scala.collection.mutable
import net.bytten.inceptus.GameEngine

class Journal(engine: GameEngine) {
  private val quests = mutable.LinkedHashMap[String, Journal.Quest]()

  def getQuest(id: String): Journal.Quest = quests.getOrElseUpdate(id, new Journal.Quest(engine, id))
  /** Every quest back to not started. */
  def reset(): Unit = quests.clear()
  def describe: String = quests.values.filter(_.isStarted).map(q => q.id + (if (q.isComplete) "(done)" else "")).mkString(",")
}

object Journal {
  class Quest(engine: GameEngine, val id: String) {
    private var started, completed = false
    def isStarted(): Boolean = started
    def isComplete(): Boolean = completed
    def isInProgress: Boolean = started && !completed
    def start(): Unit = if (!started) { started = true; engine.print("quest", id + " started") }
    def complete(): Unit = if (!completed) { started = true; completed = true; engine.print("quest", id + " complete") }
  }
}
