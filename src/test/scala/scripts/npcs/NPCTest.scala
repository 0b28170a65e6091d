/*
 * Tests NPC scripts one behaviour at a time. Each test makes a Play for a script class, sometimes
 * with arguments the script reads, and feeds it commands such as tick, interact, give, flag, quest
 * and message. It then checks the returned log lines, often as an exact Seq or an ordered slice.
 * Flags and quests set before ticking select a later stage of a story NPC, and a few checks read
 * the runner directly, such as mob positions, hearts or the player description.
 */
package scripts.npcs

import org.junit.Assert._
import org.junit.Test
import scripts.Play

class NPCTest {
  @Test def guardSaysItsLineAndFleesOnFleeMessage(): Unit = {
    val p = new Play("scripts.npcs.Guard", "npc", "descriptions/palace:guard")
    // tick 2 comes before interact so the script is running when the player talks, and the Seq
    // shows the guard logs only its line, which is the argument given.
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
    // Both checks read the one Lance mob found by id: before Halt he stays within 3.01 of the
    // player, and after it he is left more than 10 away.
    p("message lance Lance.Halt", "tick 2", "move 18 2", "tick 120")
    assertTrue(lance.getPosition.distanceTo(p.runner.scene.getPlayerMob.getPosition) > 10)
  }

  @Test def woodcutterGivesAnAxeOnceAndStartsHisQuest(): Unit = {
    val p = new Play("scripts.npcs.Woodcutter", "npc")
    val out = p("tick 2", "interact", "tick 20")
    assertTrue(out.contains("[give] AXE"))
    assertTrue(out.contains("[quest] woodcutter started"))
    // A second talk gives no second axe.
    assertFalse(p("interact", "tick 20").contains("[give] AXE"))
  }

  @Test def hammyBringsAHammer(): Unit = {
    val out = new Play("scripts.story.Hammy", "npc")("tick 200", "interact", "tick 10")
    assertTrue(out.contains("[give] HAMMER"))
    assertEquals("[say npc:default] encounters/hammy:repeatedDialogue", out.last)
  }

  @Test def talkersSpeak(): Unit = {
    // said builds a fresh NPC with the given arguments and keeps only say lines. For TalkingNPC
    // each argument is one line: plain text is said as it is, and a leading % marks a key, so
    // %a/b:c is said as a/b:c.
    def said(cls: String, args: String*) =
      new Play(cls, "npc", args: _*)("tick 2", "interact", "tick 20").filter(_.startsWith("[say"))
    assertEquals(Seq("[say tom:default] encounters/devs:tom/npc"), said("scripts.npcs.DevNPC"))
    assertEquals(Seq("[say npc:default] Hi", "[say npc:default] a/b:c"), said("scripts.npcs.TalkingNPC", "Hi", "%a/b:c"))
  }

  @Test def revivingAPlayerCostsTheDonorHearts(): Unit = {
    // revive makes a corpse with argument 1, sets the donor's bleeding containers, kills player 1,
    // sets the donor's hearts and accepts the prompt. It returns the log and the donor's hearts
    // afterwards.
    def revive(donorHearts: Int, bleeding: Int) = {
      val p = new Play("scripts.npcs.PlayerCorpse", "npc", "1")
      p.player.bleedingHeartContainers = bleeding
      val out = p("die 1", s"hearts $donorHearts", "tick 2", "interact", "tick 2", "yes", "tick 2")
      (out, p.runner.scene.getPlayerMob.getHearts)
    }
    val (ok, left) = revive(4, 2)
    assertTrue(ok.contains("[revived] player1"))
    // With 4 hearts and 2 bleeding the donor is left with 1, so this revive costs 3 hearts.
    assertEquals(1.0, left, 0)
    val (tooFew, kept) = revive(3, 2)
    assertTrue(tooFew.contains("[text] ui/inventory:companion/notEnoughHearts"))
    // With 3 hearts the revive is refused and none are taken.
    assertEquals(3.0, kept, 0)
  }
}

class StoryNPCTest {
  @Test def siblingsIntroduceThemselvesAndStartFindTressa(): Unit = {
    // With false the siblings introduce themselves. Tunley runs on the same runner through --on
    // npc, so both scripts act in one scene.
    val out = new Play("scripts.npcs.SiblingPotter", "npc", "false")(
      "run scripts.npcs.SiblingTunley --on npc false", "tick 200")
    assertTrue(out.contains("[say npc:default] encounters/siblings:introduceTunley"))
    // Joining every quest line must give exactly one line, so the two siblings start find-tressa
    // once between them.
    assertEquals("[quest] find-tressa started", out.filter(_.startsWith("[quest")).mkString)
    assertEquals(Seq("[say npc:default] encounters/siblings:thanksForFindingTressa"),
      new Play("scripts.npcs.SiblingTunley", "npc", "true")("tick 2", "interact", "tick 5").filter(_.startsWith("[say")))
    assertEquals(Seq("[say npc:default] encounters/siblings:tressaThanks"),
      new Play("scripts.npcs.SiblingTressa", "npc")("tick 2", "interact", "tick 5").filter(_.startsWith("[say")))
  }

  @Test def tressasAccountantChecksBothPassphrases(): Unit = {
    // answer starts find-tressa with the library visit flagged, then types each name after its
    // prompt.
    def answer(names: String*) = {
      val p = new Play("scripts.npcs.TressaAccountant", "npc")
      p(Seq("quest find-tressa start", "flag tressaLibraryVisit true", "tick 2", "interact", "tick 5") ++
        names.flatMap(n => Seq("type " + n, "tick 5")): _*)
    }
    val right = answer("potter", "TUNLEY")
    assertTrue(right.contains("[flag] tressaBankVisit=true"))
    assertTrue(right.contains("[contact] tressaguarantor"))
    // A lone tunley, and Potter followed by potter, both end on the wrong line and never set
    // tressaBankVisit, while potter then TUNLEY passes.
    for (wrong <- Seq(answer("tunley"), answer("Potter", "potter"))) {
      assertEquals("[say npc:default] encounters/guildbank:tressaBanker/wrong", wrong.last)
      assertFalse(wrong.exists(_.contains("tressaBankVisit")))
    }
  }

  @Test def theChairmanEscapesAndIsCaughtOnTheBridge(): Unit = {
    // Arguments 0 and 1 pick the escape stage. At 0, with CROSS_BOMBS, the bank chairman starts
    // the chase, and the bridge chairman starts the boss music and, once hurt, completes it.
    val bank = new Play("scripts.npcs.EscapingChairman", "npc", "0")("give CROSS_BOMBS", "tick 100")
    assertTrue(bank.contains("[quest] chase-chairman started"))
    val bridge = new Play("scripts.npcs.BridgeChairman", "npc", "0")
    assertTrue(bridge("give CROSS_BOMBS", "tick 300").contains("[music] chairman_boss_battle"))
    assertTrue(bridge("hurt npc", "tick 600").contains("[quest] chase-chairman complete"))
    // Without CROSS_BOMBS the stage-0 bank chairman is only removed.
    assertTrue(new Play("scripts.npcs.EscapingChairman", "npc", "0")("tick 100").exists(_.startsWith("[remove]")))
    assertTrue(new Play("scripts.npcs.EscapingChairman", "npc", "1")("give CROSS_BOMBS", "tick 100")
      .containsSlice(Seq("[remove] NPCMob #npc 10.0,4.0 state=0", "[flag] chairmanGoneEast=true")))
    // At stage 1 the bridge chairman walks east to 16,4 and is removed there, and the log holds
    // nothing else.
    assertEquals(Seq("[walk] #npc to (16.0, 4.0)", "[remove] NPCMob #npc 16.0,4.0 state=0"),
      new Play("scripts.npcs.BridgeChairman", "npc", "1")("tick 100"))
  }

  @Test def delvinsBridgeCutsceneWalksTheFrozenPlayer(): Unit = {
    val out = new Play("scripts.npcs.BridgeDelvin", "npc")("tick 400")
    // The cutscene freezes the player, walks him to 8,4 and starts Delvin's line, in that order,
    // and its last line unfreezes him.
    assertEquals(Seq("[frozen] player", "[walk] #player to (8.0, 4.0)", "[say delvin:default] story/bridge:delvin"),
      out.slice(0, 3))
    assertEquals("[unfrozen] player", out.last)
  }

  @Test def maxwellTrappedIsSaved(): Unit = {
    val out = new Play("scripts.npcs.MaxwellNPC", "npc", "trapped")("tick 100", "interact", "tick 400")
    assertTrue(out.contains("[quest] save-maxwell complete"))
    assertTrue(out.contains("[flag] maxwellSaved=true"))
    val study = new Play("scripts.npcs.MaxwellNPC", "npc", "study")("flag maxwellSaved true", "flag maxwellUpstairs true",
      "flag maxwellFed true", "tick 200", "move 7.5 6.5", "tick 100", "yes", "tick 300")
    // The study stage needs all three Maxwell flags set first, and the slice fixes the order:
    // teleport, world frozen, Maxwell's line, the flag, then the world unfrozen.
    assertTrue(study.containsSlice(Seq("[teleport] scene:world-dungeon7:roof-entrance (7.5, 6.5)", "[frozen] world",
      "[say maxwell:default] story/laboratory:study/maxwell_delvin", "[flag] maxwellFiredDelvin=true", "[unfrozen] world")))
  }

  @Test def princeInTheCell(): Unit = {
    val p = new Play("scripts.npcs.PrinceNPC", "npc", "cell")
    assertTrue(p("tick 100").contains("[flag] cellsPrinceIntro=true"))
    // PrinceCell is attached as a block on the same runner, and talking then gives only the hint.
    p.runner.attach("scripts.npcs.PrinceCell", "block", Array())
    assertEquals(Seq("[say prince:default] story/palace:cells/prince_hint"), p("interact", "tick 5", "tick 20"))
  }

  @Test def traderWantsItemNAndGivesTheNext(): Unit = {
    val p = new Play("scripts.npcs.Trader", "npc", "2")
    assertTrue(p("tick 2", "interact", "tick 10").contains("[say npc:default] encounters/traders:intro/2"))
    val out = p("give FISH_PEN", "interact", "tick 60")
    assertTrue(out.contains("[give] FORGED_DEED"))
    assertTrue(out.containsSlice(Seq("[quest] trade2 complete", "[quest] trade3 started")))
    // The description shows the pen was taken in the trade: no coins, only FORGED_DEED held,
    // trade2 done and trade3 open.
    assertEquals("coins=0 items=FORGED_DEED quests=trade2(done),trade3", p.player.describe)
    // A second pen gets only the thanks line.
    assertTrue(p("give FISH_PEN", "interact", "tick 60").contains("[say npc:default] encounters/traders:thanks/2"))
  }
}

class TownAndCaveNPCTest {
  def said(cls: String, args: String*) =
    // Talks twice, 30 ticks apart, so an NPC whose first and later lines differ shows both, while
    // distinct folds a fixed line.
    new Play(cls, "npc", args: _*)("tick 10", "interact", "tick 30", "interact", "tick 30").filter(_.startsWith("[say"))

  @Test def moreTalkers(): Unit = {
    assertEquals(Seq("[say npc:default] encounters/town:dialogue/bear"), said("scripts.npcs.BearNPC").distinct)
    assertEquals(Seq("[say npc:default] encounters/glitchcity:husband/thanks", "[say npc:default] encounters/glitchcity:husband/hint",
      "[say npc:default] encounters/glitchcity:husband/hint"), said("scripts.npcs.GlitchHusband"))
    assertEquals("[say npc:default] story/ayala:intro", said("scripts.npcs.RupertsWife").head)
    assertEquals("[say chairman:default] story/chairman:default", said("scripts.npcs.ChairmanNPC").head)
    assertEquals("[say npc:default] encounters/glitchcity:wife/glitched", said("scripts.npcs.GlitchWife").head)
    val demo = said("scripts.npcs.DemoIntroNPC")
    assertEquals(Seq("[say npc:default] Hey ${player.name}!",
      "[say npc:default] Wondering why you are talking to a ghostly reflection of yourself?"), Seq(demo.head, demo(4)))
  }

  @Test def caveGiverSellerAndTeller(): Unit = {
    val giver = new Play("scripts.npcs.CaveNPC$ItemGivingNPC", "npc", "common")("tick 2", "interact", "tick 200")
    assertTrue(giver.contains("[give] HEART"))
    assertTrue(giver.exists(_.startsWith("[remove]")))
    val seller = new Play("scripts.npcs.CaveNPC$SellerNPC", "npc", "common")
    assertTrue(seller("coins 100", "tick 2", "interact", "tick 10").contains("[menu] ui/shops:cave"))
    // Buying the first cave item takes 100 coins to 75.
    assertTrue(seller("choose 1", "tick 10").contains("[coins] 75"))
    assertEquals(Seq("[say npc:default] encounters/caves:effectTeller(Gold Potion, Gold Tunic, growth)"),
      said("scripts.npcs.CaveNPC$PotionEffectTellerNPC", "common").distinct)
  }

  /** The town NPCs as the runner numbers them: the 16th gives loot, the 31st sells potions. */
  def townNPC(n: Int) = {
    val p = new Play("scripts.npcs.RandomTownNPC", "npc", "stopped")
    // Play makes the first NPC and the loop attaches n - 1 more on the same runner, so townNPC(16)
    // holds sixteen.
    for (_ <- 2 to n) p.runner.attach("scripts.npcs.RandomTownNPC", "npc", Array("stopped"))
    p
  }

  @Test def townNPCsTalkGiveLootOnceAndSell(): Unit = {
    assertEquals(Seq("[say npc:default] encounters/town:dialogue/human"), said("scripts.npcs.RandomTownNPC", "stopped").distinct)
    val loot = townNPC(16)("tick 2", "interact", "tick 20", "interact", "tick 20")
    // The first talk gives the new line and the potion, and the second only the old line, so the
    // loot comes once.
    assertEquals(Seq("[say npc:default] encounters/town:itemGiver/new", "[give] POTION_HEALING",
      "[say npc:default] encounters/town:itemGiver/old"), loot)
    assertTrue(townNPC(31)("coins 100", "tick 2", "interact", "tick 20").contains("[menu] ui/shops:potion"))
    val walker = new Play("scripts.npcs.RandomTownNPC", "npc", "walkthrough")("tick 30", "interact", "tick 30")
    assertEquals("[say npc:default] encounters/town:dialogue/human", walker(1))
  }

  @Test def travellingMerchantStages(): Unit = {
    val p = new Play("scripts.npcs.TravellingMerchant", "npc", "0")
    // Stage 0 with 1000 coins: menu entry 8 gives BOMB_AMMO, flags the meeting and starts
    // merchant1 with its journal entry.
    val first = p("coins 1000", "tick 2", "interact", "tick 20", "choose 8", "tick 100")
    assertTrue(first.containsSlice(Seq("[give] BOMB_AMMO", "[flag] metTravellingMerchant=true")))
    assertTrue(first.containsSlice(Seq("[quest] merchant1 started", "[journal] merchant1")))
    // With merchant1 already started, the stage-0 merchant is removed.
    assertTrue(new Play("scripts.npcs.TravellingMerchant", "npc", "0")("quest merchant1 start", "tick 2").exists(_.startsWith("[remove]")))
    val second = new Play("scripts.npcs.TravellingMerchant", "npc", "1")("quest merchant1 start", "flag metTravellingMerchant true",
      "tick 2", "interact", "tick 20", "choose 8", "tick 100")
    assertTrue(second.containsSlice(Seq("[quest] merchant1 complete", "[quest] merchant2 started", "[journal] merchant2")))
    val third = new Play("scripts.npcs.TravellingMerchant", "npc", "3")
    // Stage 3 takes the BRIEFCASE for SWEATY_SHIRT and then completes merchant3 with I_CHING.
    val done = third("quest merchant1 complete", "quest merchant3 start", "flag metTravellingMerchant true", "give BRIEFCASE",
      "tick 2", "interact", "tick 60", "interact", "tick 60")
    assertTrue(done.containsSlice(Seq("[give] SWEATY_SHIRT", "[flag] performedTrade4=true")))
    assertTrue(done.containsSlice(Seq("[quest] merchant3 complete", "[give] I_CHING")))
  }

  @Test def theChairmanDropsThePlayerIntoTheBank(): Unit = {
    val out = new Play("scripts.npcs.BankOfficeChairm", "npc")("tick 300")
    assertTrue(out.contains("[quest] rescue-prince complete"))
    // Rescue-prince completes before the final teleport into the bank, which must be the last
    // line.
    assertEquals("[teleport] scene:world-dungeon3:roof-entrance (10.0, 2.0)", out.last)
  }
}

class MoreNPCTest {
  @Test def introChickenRunsInCallsAndLeaves(): Unit = {
    val out = new Play("scripts.npcs.IntroChicken", "npc", "dir:N")("tick 300")
    assertEquals(Seq("[walk] #introchicken to (10.0, 1.5)", "[sound] chicken_call", "[walk] #introchicken to (10.0, -1.5)",
      "[remove] NPCMob #introchicken 10.0,-1.5 state=0"),
      out.filter(l => l.startsWith("[walk") || l.startsWith("[remove")  || l.startsWith("[sound")).distinct)
    val held = new Play("scripts.npcs.IntroChicken", "npc", "dir:W")
    // stop sent to npc keeps it silent, and go sent by its id introchicken sets it off.
    assertFalse(held("message npc stop", "tick 300").exists(_.startsWith("[sound")))
    assertTrue(held("message introchicken go", "tick 300").contains("[sound] chicken_call"))
  }

  @Test def guardsOfThePalace(): Unit = {
    def said(cls: String) = new Play(cls, "npc")("tick 2", "interact", "tick 10").filter(_.startsWith("[say"))
    assertEquals(Seq("[say npc:default] descriptions/palace:deadGuard"), said("scripts.npcs.DeadGuard"))
    assertEquals(Seq("[say npc:default] descriptions/palace:deadLance"), said("scripts.npcs.CryptLance"))
    val angry = new Play("scripts.npcs.AngryGuard", "npc")
    assertTrue(angry("tick 2").contains("[walk] #npc to (10.0, 6.0)"))
    // AngryGuard heads to 10,6 at once and, on Retreat, leaves and is removed.
    assertTrue(angry("message npc AngryGuard.Retreat", "tick 300").exists(_.startsWith("[remove] NPCMob #npc")))
  }

  @Test def anAngryGuardOutOfHeartsBurstsAndIsGone(): Unit = {
    val p = new Play("scripts.npcs.AngryGuard", "npc")
    val out = p("hurt npc sword 9", "tick 40")
    // Nine sword damage empties its hearts, and the first two lines must be the hit at 0 and the
    // burst.
    assertEquals(Seq("[hit] #npc hearts=0.0", "[burst] #npc"), out.take(2))
    assertTrue(out.last.startsWith("[remove] NPCMob #npc 10.0,4.0 state=-1"))   // dying, it walks no more
  }

  @Test def deadLanceDropsThePowerAndThePhoneOnce(): Unit = {
    val p = new Play("scripts.npcs.DeadLance", "npc")
    val out = p("tick 300", "interact", "tick 30")
    assertTrue(out.containsSlice(Seq("[spawn] PickupMob #pickup:TELEPHONE 10.0,4.0 state=0", "[flag] lanceItemsDropped=true")))
    assertTrue(out.contains("[say lenna:default] story/dungeon0:deadLance/lenna0"))
    // With lanceItemsDropped set beforehand, no pickup spawns.
    assertFalse(new Play("scripts.npcs.DeadLance", "npc")("flag lanceItemsDropped true", "tick 300").exists(_.startsWith("[spawn] Pickup")))
  }

  @Test def skeletonMonarchsOnlyAfterTheirDefeat(): Unit = {
    // Without skeletonMonarchsDefeated the monarch is removed, and with it set he stays and speaks
    // his crypt line.
    assertTrue(new Play("scripts.npcs.SkeletonMonarchNPC", "npc", "edgar")("tick 2").exists(_.startsWith("[remove]")))
    assertTrue(new Play("scripts.npcs.SkeletonMonarchNPC", "npc", "edgar")("flag skeletonMonarchsDefeated true", "tick 2", "interact", "tick 5")
      .contains("[say npc:default] story/palace:monarchs/crypt"))
  }
}
