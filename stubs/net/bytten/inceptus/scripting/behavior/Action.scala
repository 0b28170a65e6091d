/* Stand-in for the engine's behaviour-tree scripting, written from the scripts' calls. A node's
 * run() is a continuation that lasts over frames and ends in success (true) or failure (false).
 * Nodes that run children side by side (Parallel*, Dynamic, RepeatMillis) run each child as a
 * coroutine of its own and step it once a frame; dropping a coroutine aborts that child. */
package net.bytten.inceptus.scripting.behavior

import scala.util.continuations._

abstract class Action {
  /** Every node overrides this; it has a body so that a function is never taken for a node
   * by SAM conversion (the conversions in the package object decide that). */
  def run(): Boolean @cpsParam[Unit, Unit] = shiftUnit[Boolean, Unit, Unit](false)

  /** The node stepped from plain code, a frame a call: resume() runs its next frame (starting it
   * if need be), isDead tells it has ended, reset() lets it start anew. */
  private var stepped: Coroutine = null
  def resume(): Unit = { if (stepped == null) stepped = new Coroutine(run()); stepped.step() }
  def isDead: Boolean = stepped != null && stepped.done
  def reset(): Unit = stepped = null
}

object Action {
  /** The engine time (ms) of the frame being run; set by the script that runs the tree. */
  var now = 0.0

  def apply(body: => Boolean @cpsParam[Unit, Unit]): Action = new Action { override def run() = body }

  /** Ends the current frame of the running node; it goes on on the next frame. */
  def suspend(): Unit @cpsParam[Unit, Unit] = Coroutine.current.suspend()
  def pass(): Unit @cpsParam[Unit, Unit] = shiftUnit[Unit, Unit, Unit](())
  /** Outside any node (in a script's own code) the node runs as a coroutine of its own, stepped
   * once a frame of the script. */
  def runToFinish(a: Action): Boolean @cpsParam[Unit, Unit] =
    if (Coroutine.current != null) a.run() else {
      val co = new Coroutine(a.run())
      val frame = Coroutine.outerFrame
      co.step()
      while (!co.done) { frame(); co.step() }
      co.result.get
    }
}

/** A node run on its own: step() runs it until it suspends or ends. */
class Coroutine(body: => Boolean @cpsParam[Unit, Unit]) {
  var result: Option[Boolean] = None
  private var k: () => Unit = () => reset { val r = body; result = Some(r) }
  def done: Boolean = result.isDefined

  def step(): Unit = if (!done && k != null) {
    val kk = k
    k = null
    Coroutine.stack = this :: Coroutine.stack
    try kk() finally Coroutine.stack = Coroutine.stack.tail
  }

  def suspend(): Unit @cpsParam[Unit, Unit] = shift { c: (Unit => Unit) => k = () => c(()) }
}

object Coroutine {
  private[behavior] var stack: List[Coroutine] = Nil
  def current: Coroutine = stack.headOption.orNull
  /** Ends the frame of the script fiber that is running (set by the script as it runs). */
  var outerFrame: () => Unit @cpsParam[Unit, Unit] = null
}

/** A value read each time it is used (RSlot), written (WSlot), or both (Slot). */
trait RSlot[T] extends (() => T) {
  def get: T
  def apply(): T = get
  def map[U](f: T => U): RSlot[U] = RSlot(f(get))
  override def toString = String.valueOf(get)
}
object RSlot {
  def apply[T](v: => T): RSlot[T] = new RSlot[T] { def get = v }
  def apply[T](f: () => T)(implicit d: DummyImplicit): RSlot[T] = new RSlot[T] { def get = f() }
  /** Where a slot is wanted, a function is called each time the slot is read. */
  implicit def fromFunction[T](f: () => T): RSlot[T] = RSlot(f)
}

trait WSlot[T] { def :=(v: T): Unit }

class Slot[T](private var value: T) extends RSlot[T] with WSlot[T] {
  def get: T = value
  def :=(v: T): Unit = value = v
}
object Slot { def apply[T](v: T): Slot[T] = new Slot(v) }
