/* Stand-in for the engine's behaviour-tree nodes (see Action.scala), written from the scripts'
 * calls. Repeating nodes start the next round of their child on the next frame. */
package net.bytten.inceptus.scripting.behavior

import scala.util.continuations._

/** Runs the children in order; fails at the first that fails. */
class Sequence(children: Action*) extends Action {
  override def run() = {
    var i = 0
    var ok = true
    while (ok && i < children.size) { ok = children(i).run(); i += 1 }
    ok
  }
}
object Sequence { def apply[T](children: Action*) = new Sequence(children: _*) }

/** Runs the children in order; succeeds at the first that succeeds. */
class Selector(children: Action*) extends Action {
  override def run() = {
    var i = 0
    var ok = false
    while (!ok && i < children.size) { ok = children(i).run(); i += 1 }
    ok
  }
}
object Selector { def apply[T](children: Action*) = new Selector(children: _*) }

class Repeater(child: Action) extends Action {
  override def run() = { while (true) { child.run(); Action.suspend }; false }
}
object Repeater { def apply(child: Action) = new Repeater(child) }

/** Repeats the child until it fails, then succeeds. */
class RepeatUntilFailure(child: Action) extends Action {
  override def run() = { while (child.run()) Action.suspend; true }
}
object RepeatUntilFailure { def apply[T](child: Action) = new RepeatUntilFailure(child) }

/** Repeats the child until it succeeds. */
class RepeatUntilSuccess(child: Action) extends Action {
  override def run() = { while (!child.run()) Action.suspend; true }
}
object RepeatUntilSuccess { def apply(child: Action) = new RepeatUntilSuccess(child) }

/** Runs the child n times. */
class RepeatN(n: RSlot[Int], child: Action) extends Action {
  override def run() = {
    val count = n.get
    var i = 0
    while (i < count) {
      child.run()
      i += 1
      if (i < count) Action.suspend else Action.pass
    }
    true
  }
}
object RepeatN { def apply(n: RSlot[Int], child: Action) = new RepeatN(n, child) }

/** Repeats the child for ms milliseconds, then stops it and succeeds. */
class RepeatMillis(ms: RSlot[Int], child: Action) extends Action {
  override def run() = {
    val end = Action.now + ms.get
    val co = new Coroutine(new Repeater(child).run())
    co.step()
    while (Action.now < end) { Action.suspend; if (Action.now < end) { co.step(); Action.pass } else Action.pass }
    true
  }
}
object RepeatMillis { def apply(ms: RSlot[Int], child: Action) = new RepeatMillis(ms, child) }

class Sleep(ms: RSlot[Int]) extends Action {
  override def run() = {
    val end = Action.now + ms.get
    while (Action.now < end) Action.suspend
    true
  }
}
object Sleep { def apply(ms: RSlot[Int]) = new Sleep(ms) }

class Succeeder(child: Action) extends Action { override def run() = { child.run(); true } }
object Succeeder { def apply(child: Action) = new Succeeder(child) }
class Failer(child: Action) extends Action { override def run() = { child.run(); false } }
object Failer { def apply(child: Action) = new Failer(child) }
class Inverter(child: Action) extends Action { override def run() = !child.run() }
object Inverter { def apply(child: Action) = new Inverter(child) }

/** Succeeds when the slot holds false. */
class False(slot: RSlot[Boolean]) extends Action {
  override def run() = shiftUnit[Boolean, Unit, Unit](!slot.get)
}
object Success extends Action { override def run() = shiftUnit[Boolean, Unit, Unit](true) }
object Failure extends Action { override def run() = shiftUnit[Boolean, Unit, Unit](false) }

/** Runs the child at the slot's index (mod the count) and moves the index on. */
class Alternator(index: Slot[Int], children: Action*) extends Action {
  override def run() = {
    val i = index.get % children.size
    index := index.get + 1
    children(i).run()
  }
}
object Alternator { def apply(index: Slot[Int], children: Action*) = new Alternator(index, children: _*) }

/** Runs the action of the first case whose condition succeeds; fails when none does. */
class Switch(cases: (Action, Action)*) extends Action {
  override def run() = {
    var i = 0
    var chosen: Action = null
    while (chosen == null && i < cases.size) {
      if (cases(i)._1.run()) { chosen = cases(i)._2; Action.pass } else Action.pass
      i += 1
    }
    if (chosen == null) shiftUnit[Boolean, Unit, Unit](false) else chosen.run()
  }
}
object Switch { def apply(cases: (Action, Action)*) = new Switch(cases: _*) }

/**
 * Children by priority, the first highest. On each frame every child before the running one is
 * tried afresh: one that fails on that frame is passed over, one that goes on replaces (pauses)
 * the running one, one that succeeds ends the Dynamic. Then the running child runs its frame; the
 * Dynamic ends with it, but when it fails the child it replaced goes on from where it stopped. The
 * Dynamic fails when every child failed.
 */
class Dynamic(children: Action*) extends Action {
  override def run() = {
    val n = children.size
    var running: Coroutine = null
    var runIdx = n
    var paused: List[(Coroutine, Int)] = Nil
    var result: Option[Boolean] = None
    while (result.isEmpty) {
      var i = 0
      var started = false
      while (result.isEmpty && i < runIdx) {
        val co = new Coroutine(children(i).run())
        co.step()
        if (co.done) {
          if (co.result.get) result = co.result
          i += 1
        } else {
          if (running != null) paused = (running, runIdx) :: paused
          running = co; runIdx = i; started = true
        }
      }
      if (result.isEmpty) {
        if (running == null) result = Some(false)
        else {
          if (!started) running.step()
          if (running.done && !running.result.get && paused.nonEmpty) {
            running = paused.head._1; runIdx = paused.head._2; paused = paused.tail
          } else if (running.done) result = running.result
        }
      }
      if (result.isEmpty) Action.suspend else Action.pass
    }
    result.get
  }
}
object Dynamic { def apply(children: Action*) = new Dynamic(children: _*) }

/**
 * Runs the children side by side, each stepped once a frame. What a finished child does is the
 * kind's: end the parallel with a result, start again on the next frame, or stay finished.
 */
abstract class Parallel(children: Action*) extends Action {
  protected sealed trait Then
  protected case class End(result: Boolean) extends Then
  protected case object Restart extends Then
  protected case object Stay extends Then
  protected def onFinish(result: Boolean): Then
  /** The result once every child stayed finished (all succeeded). */
  protected def allDone(results: Seq[Boolean]): Boolean = results.forall(identity)

  override def run() = {
    val n = children.size
    val cos = children.map(c => new Coroutine(c.run())).toArray
    val restart = new Array[Boolean](n)
    var result: Option[Boolean] = None
    while (result.isEmpty) {
      var i = 0
      while (result.isEmpty && i < n) {
        if (restart(i)) { cos(i) = new Coroutine(children(i).run()); restart(i) = false }
        if (!cos(i).done) {
          cos(i).step()
          if (cos(i).done) onFinish(cos(i).result.get) match {
            case End(r) => result = Some(r)
            case Restart => restart(i) = true
            case Stay =>
          }
        }
        i += 1
      }
      if (result.isEmpty && n > 0 && cos.forall(_.done) && !restart.exists(identity))
        result = Some(allDone(cos.map(_.result.get)))
      if (result.isEmpty) Action.suspend else Action.pass
    }
    result.get
  }
}

/** Ends with the first child that succeeds; children that fail start again. */
class ParallelUntilSuccess(children: Action*) extends Parallel(children: _*) {
  protected def onFinish(r: Boolean) = if (r) End(true) else Restart
}
object ParallelUntilSuccess { def apply(children: Action*) = new ParallelUntilSuccess(children: _*) }

/** Ends with the first child that fails; children that succeed start again. */
class ParallelUntilFailure(children: Action*) extends Parallel(children: _*) {
  protected def onFinish(r: Boolean) = if (r) Restart else End(false)
}
object ParallelUntilFailure { def apply(children: Action*) = new ParallelUntilFailure(children: _*) }

/** Ends as soon as any child ends, with its result. */
class ParallelWhileRunning(children: Action*) extends Parallel(children: _*) {
  protected def onFinish(r: Boolean) = End(r)
}
object ParallelWhileRunning { def apply(children: Action*) = new ParallelWhileRunning(children: _*) }

/** Ends when every child has ended; succeeds if all of them did. */
class ParallelWhileAnyRunning(children: Action*) extends Parallel(children: _*) {
  protected def onFinish(r: Boolean) = Stay
}
object ParallelWhileAnyRunning { def apply(children: Action*) = new ParallelWhileAnyRunning(children: _*) }

/** Never ends; a child that ends starts again. */
class ParallelForever(children: Action*) extends Parallel(children: _*) {
  protected def onFinish(r: Boolean) = Restart
}
object ParallelForever { def apply(children: Action*) = new ParallelForever(children: _*) }
