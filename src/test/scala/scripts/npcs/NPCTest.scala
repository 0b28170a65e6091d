package scripts.npcs

import org.junit.Assert._
import org.junit.Test
import scripts.Play

class NPCTest {
  @Test def guardSaysItsLineAndFleesOnFleeMessage(): Unit = {
    val p = new Play("scripts.npcs.Guard", "npc", "descriptions/palace:guard")
    assertEquals(Seq("[say guard:default] descriptions/palace:guard"), p("tick 2", "interact", "tick 5"))
    val out = p("message npc FleeMessage", "tick 200")
    assertTrue(out.exists(_.startsWith("[walk] #npc")))
    assertTrue(out.exists(_.startsWith("[remove] NPCMob #npc")))
  }

  @Test def lanceFollowsUntilHalted(): Unit = {
    val p = new Play("scripts.npcs.Lance", "npc")
    p("tick 2", "move 2 10", "tick 120")
    val lance = p.runner.findMob("lance")
    assertTrue(lance.getPosition.distanceTo(p.runner.scene.getPlayerMob.getPosition) <= 3.01)
    p("message lance Lance.Halt", "tick 2", "move 18 2", "tick 120")
    assertTrue(lance.getPosition.distanceTo(p.runner.scene.getPlayerMob.getPosition) > 10)
  }

  @Test def woodcutterGivesAnAxeOnceAndStartsHisQuest(): Unit = {
    val p = new Play("scripts.npcs.Woodcutter", "npc")
    val out = p("tick 2", "interact", "tick 20")
    assertTrue(out.contains("[give] AXE"))
    assertTrue(out.contains("[quest] woodcutter started"))
    assertFalse(p("interact", "tick 20").contains("[give] AXE"))
  }

  @Test def hammyBringsAHammer(): Unit = {
    val out = new Play("scripts.story.Hammy", "npc")("tick 200", "interact", "tick 10")
    assertTrue(out.contains("[give] HAMMER"))
    assertEquals("[say npc:default] encounters/hammy:repeatedDialogue", out.last)
  }

  @Test def talkersSpeak(): Unit = {
    def said(cls: String, args: String*) =
      new Play(cls, "npc", args: _*)("tick 2", "interact", "tick 20").filter(_.startsWith("[say"))
    assertEquals(Seq("[say tom:default] encounters/devs:tom/npc"), said("scripts.npcs.DevNPC"))
    assertEquals(Seq("[say npc:default] Hi", "[say npc:default] a/b:c"), said("scripts.npcs.TalkingNPC", "Hi", "%a/b:c"))
  }

  @Test def revivingAPlayerCostsTheDonorHearts(): Unit = {
    def revive(donorHearts: Int, bleeding: Int) = {
      val p = new Play("scripts.npcs.PlayerCorpse", "npc", "1")
      p.player.bleedingHeartContainers = bleeding
      val out = p("die 1", s"hearts $donorHearts", "tick 2", "interact", "tick 2", "yes", "tick 2")
      (out, p.runner.scene.getPlayerMob.getHearts)
    }
    val (ok, left) = revive(4, 2)
    assertTrue(ok.contains("[revived] player1"))
    assertEquals(1.0, left, 0)
    val (tooFew, kept) = revive(3, 2)
    assertTrue(tooFew.contains("[text] ui/inventory:companion/notEnoughHearts"))
    assertEquals(3.0, kept, 0)
  }
}
