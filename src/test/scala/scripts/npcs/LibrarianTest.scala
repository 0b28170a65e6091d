/*
 * Checks that Paige ends find-librarian and starts find-books on first talk, that she tells of
 * Tressa's visit only once, and that the library gates give the bicycle only after libraryOpen and
 * only once.
 */
package scripts.npcs

import org.junit.Assert._
import org.junit.Test
import scripts.Play

class LibrarianTest {
  @Test def paigeEndsTheSearchAndAsksForHerBooks(): Unit = {
    val p = new Play("scripts.npcs.LibrarianNPC", "npc")
    val first = p("quest find-librarian start", "interact", "tick 20")
    assertTrue(first.contains("[say paige:default] story/paige:intro"))
    assertTrue(first.contains("[quest] find-librarian complete"))
    assertTrue(first.contains("[quest] find-books started"))
    // The exact Seq shows that a second talk logs only her default line, with no quest or flag
    // change.
    assertEquals(Seq("[say paige:default] story/paige:default"), p("interact", "tick 20"))
    // In stage 3 of find-tressa she tells of Tressa's visit, once.
    val tressa = p("quest find-tressa start", "flag calledTressa true", "interact", "tick 20")
    assertTrue(tressa.contains("[say paige:default] story/paige:tressa"))
    assertTrue(tressa.contains("[flag] tressaLibraryVisit=true"))
    // Once tressaLibraryVisit is set, the tressa line does not come back.
    assertFalse(p("interact", "tick 20").contains("[say paige:default] story/paige:tressa"))
  }

  @Test def libraryGatesGiveTheBicycleOnce(): Unit = {
    val p = new Play("scripts.story.LibraryGates", "block")
    assertTrue(p("quest find-books start", "interact", "tick 100").filter(_.startsWith("[give]")).isEmpty)
    val out = p("flag libraryOpen true", "interact", "tick 100")
    assertTrue(out.contains("[say paige:smiling] story/paige:bicycle/1"))
    assertTrue(out.contains("[give] BICYCLE"))
    // An empty log on a later interact shows the gates do nothing after the gift.
    assertTrue(p("interact", "tick 100").isEmpty)
  }
}
