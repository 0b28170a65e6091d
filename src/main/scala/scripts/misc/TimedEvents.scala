/*
 * Schedules named events against the world timer and runs them later from a script loop. Each
 * event's due time and optional JSON arguments are stored as script variables under
 * "event.<name>.time" and "event.<name>.args". runTimedEvents repeatedly picks the soonest queued
 * event among the handlers it was given and waits until it is due and safe to interrupt. It then
 * clears that event's variables and calls its handler, and the waits suspend the script through
 * continuations.
 */
package scripts.misc

import scala.util.continuations._
import net.bytten.json.JSON
import net.bytten.inceptus.scripting.AdvancedScript

trait TimedEvents extends PlayerUtil {
  this: AdvancedScript[_] =>

  /**
   * The handler gets the args stored at queue time, and its CPS result type lets it suspend as
   * well.
   */
  type Event = Option[JSON]=>Unit@cps[Unit]

  private def getEventVar(eventName: String, eventVar: String): Option[JSON] =
    getVar("event." + eventName + "." + eventVar)

  private def setEventVar(eventName: String, eventVar: String,
      value: Option[JSON]) {
    setVar("event." + eventName + "." + eventVar, value)
  }

  def queueTimedEvent(name: String, time: Long, args: Option[JSON] = None) {
    println("queueing " + name + " for " + time)
    // Queueing a name again overwrites its earlier time and args, so each name has at most one
    // pending run.
    setEventVar(name, "time", Some(new JSON(time)))
    setEventVar(name, "args", args)
  }

  def minutesFromNow(minutes: Int) =
    // The timer total is in milliseconds here, so minutesFromNow(2) is the current total plus
    // 120000.
    getWorld.getWorldTimer.getTotal + minutes*60*1000

  def eventQueued(name: String) = getEventVar(name, "time").isDefined

  def getEventTime(name: String) = getEventVar(name, "time").map(_.asLong)

  def runNextTimedEvent(events: Map[String, Event]): Unit@cps[Unit] = {
    nextTimedEvent(events) match {
      case Some((eventName, eventTime)) =>
        val event = events(eventName)
        def timeNow = getWorld.getWorldTimer.getTotal
        waitUntil { eventTime <= timeNow }
        sleep(2000)
        waitUntil { safeForInterruption }
        val args = getEventVar(eventName, "args")
        // Clearing before the handler runs lets a handler requeue its own name without the new
        // entry being wiped.
        setEventVar(eventName, "time", None)
        setEventVar(eventName, "args", None)
        event(args)
      case None => nextFrame() // nothing queued yet: look again next frame
    }
  }

  def runTimedEvents(events: Map[String, Event]): Nothing@cps[Unit] = {
    runNextTimedEvent(events)
    // There is no base case, so this never returns normally, hence Nothing.
    runTimedEvents(events)
  }

  private def nextTimedEvent(events: Map[String, Event]) = {
    val timeNow = getWorld.getWorldTimer.getTotal
    // TODO: Handle events in the past
    var soonestEvent: Option[(String, Long)] = None
    for (eventName <- events.keys) {
      getEventVar(eventName, "time").map(_.asLong) match {
        case Some(eventTime) =>
          // Strict less-than means a tie goes to the first name in the map's key order, and queued
          // names missing from the map are never picked.
          if (soonestEvent.isEmpty || eventTime < soonestEvent.get._2) {
            soonestEvent = Some((eventName, eventTime))
          }
        case None =>
      }
    }
    soonestEvent
  }
}
