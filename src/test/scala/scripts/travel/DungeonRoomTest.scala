/*
 * Runs the DungeonRoom scene script with its positional string arguments and checks three story
 * events it fires: the tutorial intro, Lance's death in the miniboss room and Tressa waiting at
 * stage 6. Each test sets the flags or quests the event needs, advances ticks and compares the
 * printed lines. Reruns on the same Play keep the flags set earlier, which is how the once-only
 * rule is checked.
 */
package scripts.travel

import org.junit.Assert._
import org.junit.Test
import scripts.Play

/** DungeonRoom's story events. */
class DungeonRoomTest {
  @Test def tutorialIntroPlaysOnce(): Unit = {
    val p = new Play("scripts.DungeonRoom", "scene", "0", "-1", "null", "false")
    // Spawn lines are dropped because Everywhere also spawns Lance, and those lines would break
    // the exact comparison.
    val out = p("flag lanceFollowing true", "tick 100").filterNot(_.startsWith("[spawn]")) // Everywhere brings Lance
    assertEquals(Seq("[say lenna:default] story/dungeon0:tutorialIntro/lenna0", "[say lenna:default] story/dungeon0:tutorialIntro/lenna1",
      "[say lance:default] story/dungeon0:tutorialIntro/lance0", "[flag] hadTutorialIntroText=true"), out)
    // The rerun keeps the flag set above and prints nothing at all.
    assertEquals(Seq(), p("run scripts.DungeonRoom 0 -1 null false", "tick 100"))
  }

  @Test def lanceDiesInTheMinibossRoom(): Unit = {
    val p = new Play("scripts.DungeonRoom", "scene", "0", "2", "null", "true")
    p("flag lanceFollowing true", "spawn npc scripts.npcs.Lance 10 8", "spawn pickup STEEL_SWORD 5 5",
      "spawn monster skeleton 3 3 MAP", "tick 100")
    val out = p("swing", "tick 300")
    // One swing with Lance following completes the tutorial and ends the following flag.
    assertTrue(out.contains("[quest] tutorial complete") && out.contains("[flag] lanceFollowing=false"))
    assertNotNull(p.runner.findMob("deadlance"))
    assertNull(p.runner.findMob("pickup:STEEL_SWORD"))
    // Hurting the skeleton for 3 brings the power and telephone drops.
    val drops = p("hurt skeleton sword 3", "tick 600")
    assertTrue(drops.exists(_.startsWith("[spawn] PickupMob #pickup:POWER0")) && drops.exists(_.startsWith("[spawn] PickupMob #pickup:TELEPHONE")))
  }

  @Test def tressaWaitsInTheDungeonAtStage6(): Unit = {
    val p = new Play("scripts.DungeonRoom", "scene", "1", "-1", "null", "false")
    val out = p("quest find-tressa start", "flag calledTressaGuarantor true", "tick 400")
    assertTrue(out.contains("[achievement] seqbreak1") && out.contains("[give] PATENT") && out.contains("[quest] find-tressa complete"))
    // Answering yes teleports out, and only the last line is checked.
    assertEquals("[teleport] scene:world-overworld-east:statuseffectstore-exit (10.0, 6.0)", p("yes", "tick 2").last)
  }
}
