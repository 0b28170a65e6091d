/*
 * Checks a new game's start state and the dialogue scripts by the lines Play prints and their
 * order.
 */
package scripts

import org.junit.Assert._
import org.junit.Test

class StartAndDialogueTest {
  @Test def gameStartsInANewGame(): Unit = {
    // With a null name no script is attached, so this is the bare new game.
    val out = new Play(null, null)("state")
    assertTrue(out.contains("[state] scene start player (10.0, 6.0)"))
  }

  @Test def testScriptSaysEightLinesWhileFrozen(): Unit = {
    val out = new Play("scripts.TestScript", "scene")("tick 30")
    // The eight said lines sit between the freeze at index 0 and the unfreeze at index 9.
    assertEquals("[frozen] player", out.head)
    assertEquals("[say maxwell:default] beep boop", out(1))
    assertEquals("[say archangellenna:default] It's morphin' time!", out(8))
    assertEquals("[unfrozen] player", out(9))
  }

  @Test def dialogScriptsShowTheirLinesInOrderOnInteract(): Unit = {
    val plain = new Play("scripts.DialogScript", "block", "Hello", "Bye")
    // Ticking alone shows nothing; the lines come only on interact.
    assertTrue(plain("tick 5").isEmpty)
    assertEquals(Seq("[text] Hello", "[text] Bye"), plain("interact", "tick 5"))
    assertEquals(Seq("[text] a/b:c", "[text] d/e:f"),
      new Play("scripts.DialogRefScript", "block", "a/b:c", "d/e:f")("interact", "tick 5"))
  }

  @Test def npcScriptsSpeak(): Unit = {
    val said = new Play("scripts.NPCDialogScript", "npc", "Hi", "there")("interact", "tick 5")
    assertEquals(Seq("[say npc:default] Hi", "[say npc:default] there"), said.filter(_.startsWith("[say")))
    val test = new Play("scripts.NPCTestScript", "npc")
    // Initial text shows by 1.1 s, then passive text within the next 5.1 s.
    assertEquals(Seq("[overlay] Initial text"), test("wait 1100").filter(_.startsWith("[overlay")))
    assertEquals(Seq("[overlay] Passive text"), test("wait 5100").filter(_.startsWith("[overlay")))
  }
}
