/*
 * Runs behaviour-tree nodes through a Coroutine on a simulated clock and checks the result each
 * node ends with and the order of its side effects. run resets Action.now and advances it 16 ms
 * after each step, so timed nodes are measured in frames. note builds actions that append to log,
 * and several tests read log after more than one run.
 */
package net.bytten.inceptus.scripting.behavior

import org.junit.Assert._
import org.junit.Test

/** The behaviour-tree nodes' semantics that the boss fights rest on, frame by frame. */
class NodesTest {
  val log = collection.mutable.Buffer[String]()
  def note(s: String): Action = () => { log += s; () }

  /** Steps the node once a frame (16 ms apart) for at most n frames; the result, if it ended. */
  def run(a: Action, n: Int): Option[Boolean] = {
    // The clock starts at 0 for each run, so the k-th step sees 16·(k−1) ms; result stays None if
    // the node has not ended within n steps.
    val co = new Coroutine(a.run())
    Action.now = 0
    for (_ <- 0 until n if !co.done) { co.step(); Action.now += 16 }
    co.result
  }

  @Test def sequenceStopsAtAFailureAndSelectorAtASuccess(): Unit = {
    assertEquals(Some(false), run(Sequence(note("a"), false, note("b")), 1))
    assertEquals(Some(true), run(Selector(Failer(note("c")), note("d"), note("e")), 1))
    assertEquals(Seq("a", "c", "d"), log)
  }

  @Test def repeatersRunOneRoundAFrame(): Unit = {
    var n = 0
    assertEquals(None, run(Repeater(() => n += 1), 5))
    assertEquals(5, n)
    // n rises from 5 to 8; the node ends when n < 8 first fails, and it reports success.
    assertEquals(Some(true), run(RepeatUntilFailure(() => { n += 1; n < 8 }), 10))
    def inc() = { n += 1; n }
    assertEquals(Some(true), run(RepeatUntilSuccess(inc() >= 10), 10))   // a condition read afresh each round
    assertEquals(10, n)
    assertEquals(Some(true), run(RepeatN(3, note("x")), 3))
    assertEquals(Seq("x", "x", "x"), log)
  }

  @Test def timedNodesEndAfterTheirTime(): Unit = {
    // The 6th step sees 80 ms, so the node is still asleep; the 8th step sees 112 ms, and the node
    // ends.
    assertEquals(None, run(Sleep(100), 6))
    assertEquals(Some(true), run(Sleep(100), 8))
    var n = 0
    assertEquals(Some(true), run(RepeatMillis(100, () => n += 1), 10))
    // The child ran on the frames at 0 through 96 ms, seven in all; the frame at 112 ms ended the
    // node.
    assertEquals(7, n)
  }

  @Test def dynamicLetsAHigherChildTakeOverOnAnyFrame(): Unit = {
    var hurt = false
    var frames = 0
    // Frame 4 sets hurt. On frame 5 the first child succeeds before the repeater runs again, so
    // frames stays at 4.
    val d = Dynamic(Sequence(() => hurt, note("hurt")), Repeater(() => { frames += 1; hurt = frames == 4 }))
    assertEquals(Some(true), run(d, 10))
    assertEquals((4, Seq("hurt")), (frames, log))
    assertEquals(Some(false), run(Dynamic(false, Failer(note("f"))), 1))
  }

  @Test def parallelsRestartOrKeepTheirChildrenByKind(): Unit = {
    var ticks = 0
    // Sleep(50) ends on the 5th frame, at 64 ms; done is then noted and the node succeeds.
    assertEquals(Some(true), run(ParallelUntilSuccess(Failer(() => ticks += 1), Sequence(Sleep(50), note("done"))), 10))
    assertEquals(5, ticks)   // the failing child ran again on every frame until the other succeeded
    assertEquals(Some(false), run(ParallelUntilFailure(() => ticks += 1, Sequence(Sleep(50), false)), 10))
    assertEquals(Some(true), run(ParallelWhileRunning(Sleep(1000), note("first")), 2))
    assertEquals(Some(true), run(ParallelWhileAnyRunning(Sleep(50), note("quick")), 10))
    assertEquals(None, run(ParallelWhileAnyRunning(Sleep(50), Repeater(note("r"))), 10))
  }

  @Test def alternatorAndSwitchChoose(): Unit = {
    val i = new Slot(0)
    // i carries over between the three runs: it picks L, then R, then L, and ends at 3.
    for (_ <- 0 until 3) run(Alternator(i, note("L"), note("R")), 1)
    assertEquals(Some(false), run(Switch((false: Action) -> note("no"), Success -> false), 1))
    assertEquals(Some(true), run(Switch(Inverter(false) -> note("yes")), 1))
    assertEquals(Seq("L", "R", "L", "yes"), log)
    assertEquals(3, i.get)
  }
}
