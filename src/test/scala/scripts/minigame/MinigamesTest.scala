/*
 * Runs the minigame scripts through Play runners and checks the log lines they return, by exact
 * text, by prefix or as ordered slices. MinigamesTest follows the battle arena from the quest NPC
 * through the cave's waves to the prize. It also moves money between coins and investments at the
 * accountant, and compares the slot machine's reels and prices with a NextPull seeded the same
 * way. StealthTest walks the Goldilocks quest through its rooms, with the player unseen, seen, or
 * fighting a werebun. Several tests set player or quest state directly before running a scene, to
 * start from a later point.
 */
package scripts.minigame

import java.util.Random
import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.player.Investments
import scripts.Play

class MinigamesTest {
  /**
   * Counts by prefix because spawn and sound lines also carry ids and positions that differ from
   * line to line.
   */
  def count(out: Seq[String], prefix: String) = out.count(_.startsWith(prefix))

  @Test def battleArenaQuestRoundAndPotion(): Unit = {
    val npc = new Play("scripts.minigame.BattleArenaNPC", "npc")
    assertTrue(npc("interact", "tick 5").contains("[quest] beta-test started"))

    val cave = new Play("scripts.minigame.BattleArenaCave", "scene")
    // each batch (2 slimes, 4 bats, 6 skeletons) drops in once the one before is killed
    val fights = cave("quest beta-test start", "wait 1100") ++ (1 to 40).flatMap(_ => cave("hurt monster sword 2", "wait 600"))
    // The three batches give 2 + 4 + 6 = 12 spawns, so a batch that is skipped or repeated changes
    // the count.
    assertEquals(12, count(fights, "[spawn] MonsterMob"))
    val win = fights ++ cave("wait 8000")
    // The win lines are matched as one contiguous slice, so their order is checked as well as
    // their presence.
    assertTrue(win.containsSlice(Seq("[give] TROPHY", "[say npc:default] encounters/battlearena:questComplete2",
      "[give] TUNIC_HALLUCINATION", "[quest] beta-test complete")))

    // The third argument runs the scene under the hallucination effect, which spawns 40 monsters
    // in 60 ticks against the cave's 12.
    val potion = new Play("scripts.minigame.BattleArenaScript", "scene", "effect:hallucination")
    assertEquals(40, count(potion("tick 60"), "[spawn] MonsterMob"))
  }

  @Test def dyingInTheArenaStopsTheWavesWithoutAPrize(): Unit = { // `die` puts the player's mob in state 4
    val cave = new Play("scripts.minigame.BattleArenaCave", "scene")
    // The player dies after the waves have begun and hits have landed, so any later spawn or
    // TROPHY would mean the waves kept going past death.
    cave("quest beta-test start", "wait 1100", "hurt monster sword 2", "hurt monster sword 2", "wait 600", "die")
    val after = (1 to 40).flatMap(_ => cave("hurt monster sword 2", "wait 600")) ++ cave("wait 8000")
    assertFalse(after.exists(_.startsWith("[spawn]")) || after.contains("[give] TROPHY"))
  }

  @Test def accountantDepositsAndWithdraws(): Unit = {
    val p = new Play("scripts.minigame.InvestorAccountant", "block")
    // visit opens the accountant, picks a menu entry (1 withdraws and 2 deposits, as the asserts
    // show) and types each amount, with ticks so that each dialog step can appear.
    def visit(choice: Int, amount: String*) = p(Seq("interact", "tick 5", "choose " + choice, "tick 3") ++ amount.flatMap(a => Seq("type " + a, "tick 5")): _*)
    assertTrue(visit(1).contains("[say npc:default] encounters/guildbank:accountant/withdrawNoMoney"))
    p("coins 80")
    visit(2, "50")
    // 80 coins less a 50 deposit leaves 30 in hand and 50 invested, where the invested amount is a
    // Long.
    assertEquals((30, 50L), (p.player.getCoins, p.player.getInvestments.getMoney))
    visit(1, "20")
    // Withdrawing 20 gives 30 + 20 = 50 coins and leaves 50 - 20 = 30 invested.
    assertEquals((50, 30L), (p.player.getCoins, p.player.getInvestments.getMoney))
  }

  @Test def withdrawalLimit(): Unit = {
    val p = new Play("scripts.minigame.InvestorAccountant", "block")
    val inv = p.player.getInvestments
    inv.setMoney(500)
    def withdraw(n: Int) = p("interact", "tick 5", "choose 1", "tick 3", "type " + n, "tick 8")
    withdraw(60)
    // 60 + 50 is past the limit of 100: an IOU the first time, and nothing paid out
    val over = withdraw(50)
    assertTrue(over.containsSlice(Seq("[give] IOU", "[quest] withdrawal-limit complete")))
    // Only the first 60 was paid out, so 500 - 60 = 440 stays invested.
    assertEquals((60, 440L), (p.player.getCoins, inv.getMoney))
    assertFalse(withdraw(50).contains("[give] IOU"))
    // a holder of GILD stock may go past it
    inv.setHoldings("GILD", 1)
    withdraw(50)
    // With GILD held, the 50 goes through: 60 + 50 = 110 coins, 440 - 50 = 390 invested, and 110
    // withdrawn in total.
    assertEquals((110, 390L, 110L), (p.player.getCoins, inv.getMoney, inv.getTotalWithdrawn))
  }

  @Test def slotMachineTradesAndPulls(): Unit = {
    val p = new Play("scripts.minigame.SlotMachine", "block")
    val inv = p.player.getInvestments
    inv.setMoney(400)
    val block = p.runner.scene.getBlock(10, 4)
    // XOR with 0 leaves the hash as it is, and the asserts below require the machine to seed from
    // the same block id. pull therefore predicts the headline, reels and prices the script
    // produces.
    val pull = new NextPull(inv, new Random(block.id.hashCode ^ 0))
    assertTrue(p("interact", "tick 3").contains("[new] ui/gambling:headlineTitle: " + pull.headline))
    // the first row is the cheapest stock
    p("key confirm", "tick 2", "choose 1", "tick 2", "type 2", "tick 2", "choose 1", "tick 2")
    // Buying 2 took 400 down to 340, so one share costs 30 here, and selling 1 back gives 340 + 30
    // = 370.
    assertEquals((2, 340L), (inv.getHoldings("STKA"), inv.getMoney))
    p("key confirm", "tick 2", "choose 2", "tick 2", "type 1", "tick 2", "choose 1", "tick 2")
    assertEquals((1, 370L), (inv.getHoldings("STKA"), inv.getMoney))
    // the lever is above the first row
    p("key up", "key confirm")
    var out = Seq[String]()
    // Ticks one at a time until three clunks, matching the three reels compared below, so the
    // state is read as the last reel stops.
    while (count(out, "[sound] casino_clunk") < 3) out ++= p("tick")
    // each reel stops with the pull's symbol in its middle row
    val reels = p("state").filter(_.startsWith("[draw] /images/slotsymbols.png@")).map(_.split("[@,]")(1).toInt / 48)
    assertEquals(pull.cylinders, Seq(reels(1), reels(4), reels(7)))
    p("tick 700")
    assertEquals(1, inv.getLeverPulls)
    // After 700 ticks the pull has been counted once, and every symbol's price equals what
    // postPullPrice predicted.
    for (s <- pull.symbols) assertEquals(pull.postPullPrice(s), inv.getPrice(s))
    inv.setMoney(1)
    assertTrue(p("key down", "key confirm", "tick 2", "choose 1", "tick 2")
      .contains("[text] ui/gambling:notEnoughMoney"))
  }

  /** Investments as the player starts with them. */
  def investments = new GameEngine().getPlayerData.getInvestments

  /**
   * For each of 200 seeds, two pulls with the same seed must agree, the result must match the coin
   * or kind pattern on the cylinders, and every price must stay within the result's roi bound.
   */
  @Test def pullIsSeededAndMovesPricesByItsResult(): Unit = {
    val inv = investments
    for (seed <- 0 until 200) {
      val a = new NextPull(inv, new Random(seed))
      val b = new NextPull(inv, new Random(seed))
      assertEquals((a.headline, a.cylinders, a.resultPrices), (b.headline, b.cylinders, b.resultPrices))
      a.result match {
        case ThreeOfKind => assertEquals(1, a.cylinders.distinct.size)
        case TwoCoins => assertEquals(2, a.cylinders.count(_ == 0))
        case OneCoin => assertEquals(1, a.cylinders.count(_ == 0))
        // Any other result shows no 0, the cylinder value that the cases above count as a coin.
        case _ => assertFalse(a.cylinders.contains(0))
      }
      // a down headline never gives three of a kind
      if (a.bias < 0) assertNotEquals(ThreeOfKind, a.result)
      for (s <- a.symbols) {
        val (old, now) = (inv.getPrice(s), a.postPullPrice(s))
        // For example, a price of 30 with roi 1.5 may end from 30 to 45, and with roi 0.5 from 15
        // to 30; the bound is rounded outward so integer prices can reach it.
        if (a.result.roi > 1) assertTrue(now >= old && now <= math.ceil(old * a.result.roi))
        else assertTrue(now <= old && now >= math.floor(old * a.result.roi))
      }
    }
  }
}

class StealthTest {
  def says(out: Seq[String]) = out.filter(_.startsWith("[say"))

  @Test def goldilocksUnseenThroughTheRoomsIsCaught(): Unit = {
    val p = new Play("scripts.minigame.StealthScene", "scene", "0")
    p("tick 2")
    val bears = Seq("fatherbearnpc", "motherbearnpc", "babybearnpc")
    // Each bear's key is its NPC name without the bearnpc suffix, so fatherbearnpc says
    // father/notStarted.
    assertEquals(bears.map(b => "[say npc:default] encounters/bear-cottage:" + b.stripSuffix("bearnpc") + "/notStarted"),
      bears.flatMap(b => says(p("interact " + b, "tick 5"))))
    val recruit = p("interact guardnpc", "tick 5", "yes", "tick 5")
    assertTrue(recruit.containsSlice(Seq("[quest] goldilocks started",
      "[say guard:default] encounters/bear-cottage:guard/questStart", "[teleport] scene:start:hidingSpot (10.0, 6.0)")))
    // the rooms' exit is at the top; camouflaged, the player is never seen
    p("link N scene:next", "effect camouflage")
    val rooms = (0 to 2).flatMap(room => p("run scripts.minigame.StealthScene " + room, "wait 40000"))
    // Progress must be logged as 1, 2, 3, 4 in that order and as nothing else, across the three
    // rooms.
    assertEquals(Seq("[var] goldilocksProgress=1", "[var] goldilocksProgress=2", "[var] goldilocksProgress=3",
      "[var] goldilocksProgress=4"), rooms.filter(_.startsWith("[var] goldilocksProgress")))
    assertTrue(rooms.containsSlice(Seq("[say guard:default] encounters/bear-cottage:guard/goldilocksCaught1", "[fade] out")))
    assertTrue(rooms.exists(_.startsWith("[spawn] PickupMob #pickup:CRIME_FILE")))
    assertTrue(rooms.contains("[quest] goldilocks complete"))
    p("run scripts.minigame.StealthScene 0", "tick 2")
    // Back in room 0 after the quest, each bear switches to its complete line.
    assertEquals(bears.map(b => "[say npc:default] encounters/bear-cottage:" + b.stripSuffix("bearnpc") + "/complete"),
      bears.flatMap(b => says(p("interact " + b, "tick 5"))))
  }

  @Test def seenGoldilocksFleesAndStartsOver(): Unit = {
    val p = new Play("scripts.DialogScript", "block")
    // in the open room she sees the player at once
    val seen = p("quest goldilocks start", "link N scene:next", "run scripts.minigame.StealthScene 0", "wait 20000")
    assertTrue(seen.containsSlice(Seq("[frozen] player", "[sound] fart")))
    assertEquals(Seq("[var] goldilocksProgress=0"), seen.filter(_.startsWith("[var]")))
    assertTrue(seen.exists(_.startsWith("[remove] NPCMob")))
    // Once seen, progress falls to 0, and nothing sets it again in the next 40000, so the run does
    // not resume on its own.
    assertFalse(p("wait 40000").exists(_.startsWith("[var]")))
  }

  @Test def aKilledWerebunBringsTheGuard(): Unit = {
    val p = new Play("scripts.DialogScript", "block")
    // Writing goldilocksProgress = 3 into quest persistence lets room 2 run as if the earlier
    // rooms were done.
    p.engine.getWorld.getPersist(net.bytten.inceptus.persist.Persist.Kind.QUEST)
      .setVar("goldilocksProgress", new net.bytten.json.JSON(Integer.valueOf(3)))
    assertTrue(p("quest goldilocks start", "run scripts.minigame.StealthScene 2", "tick")
      .exists(_.startsWith("[spawn] WerebunMob #werebun")))
    val out = p("hurt werebun sword 3", "wait 20000")
    assertTrue(out.containsSlice(Seq("[say guard:default] encounters/bear-cottage:guard/bunDefeated")))
    assertTrue(out.exists(_.startsWith("[spawn] PickupMob #pickup:CRIME_FILE")))
    assertTrue(out.containsSlice(Seq("[var] goldilocksProgress=4", "[quest] goldilocks complete")))
  }
}
