/*
 * Tests the shop, crafting and cheat scripts by driving Play with commands and checking the
 * printed lines, coins and inventory counts. RuleShop is a shop defined here with three items at
 * $5 each. The third is a OneOff, which the available filter drops once it is bought, so the
 * shop's menu shrinks.
 */
package scripts

import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.player.Collectibles
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Shopping

/** A shop of a HEART, an ammo item and a one-off sword, for the shop rules. */
class RuleShop extends AdvancedScript[Block] with Shopping {
  def item(id: String) = new BuyableItem(ItemRegistry.generate(id), 5, id, "")
  def run() = shop("rules", List(item("HEART"), item("ARROW"), new OneOff(item("STEEL_SWORD"), null)).filter(_.available))
}

class ShopsTest {
  /**
   * Keeps only the numbered menu lines: two spaces, then digits and a dot.
   */
  def items(out: Seq[String]) = out.filter(_.matches("  \\d+\\. .*"))

  @Test def tunicAndPotionStoresSellAtTheirPrices(): Unit = {
    val tunics = new Play("scripts.TunicStore", "block")
    val menu = tunics("coins 600", "interact", "tick 3")
    assertTrue(items(menu).size <= 6)
    // Every line but the last, which is Cancel, shows $500; 600 − 500 leaves the 100 checked
    // below.
    assertTrue(items(menu).init.forall(_.endsWith("- $500")))
    assertEquals("  " + items(menu).size + ". Cancel", items(menu).last)
    tunics("choose 1", "tick 3")
    assertEquals(100, tunics.player.getCoins)
    assertEquals(1, tunics.player.getInventory.getSortedView("tunic").size)

    val potions = new Play("scripts.PotionStore", "block")
    // 10 coins is below $25, so choosing 1 is refused. Choosing the last entry cancels: coins and
    // inventory stay as they were, and the shop closes.
    val poor = potions("coins 10", "interact", "tick 3", "choose 1", "tick 3")
    assertTrue(items(poor).init.forall(_.endsWith("- $25")))
    assertTrue(poor.contains("[description] You don't have enough money for that!"))
    potions("choose " + items(poor).size, "tick 3")
    assertEquals(10, potions.player.getCoins)
    assertTrue(potions.player.getInventory.getSortedView("potion").isEmpty)
    assertTrue(potions.engine.topLayer == null &&
      potions.engine.getWorld.getScripts.filter(_.isInstanceOf[PotionStore]).forall(_.isFinished))
  }

  @Test def shopRules(): Unit = {
    val p = new Play("scripts.RuleShop", "block")
    // 16 coins pay $5 for HEART, then $5 for ARROW, leaving 6; after one purchase each, both
    // counts read 8.
    p("coins 16", "interact", "tick 3", "choose 1", "tick 3", "interact", "tick 3", "choose 2", "tick 3")
    assertEquals(8, p.player.getInventory.getCount("HEART"))
    assertEquals(8, p.player.getInventory.getCount("ARROW"))
    // The $5 sword leaves 1 coin.
    p("interact", "tick 3", "choose 3", "tick 3")
    assertEquals(1, p.player.getInventory.getCount("STEEL_SWORD"))
    // the one-off is sold once; a purchase is never given without payment
    val again = p("interact", "tick 3", "choose 1", "tick 3")
    // The one-off is gone from the menu, and 1 coin is too little for the $5 HEART.
    assertEquals(Seq("  1. HEART            - $5", "  2. ARROW            - $5", "  3. Cancel"), items(again))
    assertTrue(again.contains("[description] You don't have enough money for that!"))
    assertEquals(1, p.player.getCoins)
    assertEquals(8, p.player.getInventory.getCount("HEART"))
  }

  @Test def shopKeeperSellsAmmoByTheEight(): Unit = {
    val p = new Play("scripts.npcs.ShopKeeper", "npc")
    val menu = p("coins 100", "interact", "wait 1000")
    assertTrue(items(menu).contains("  2. 16 Arrows        - $16"))
    p("choose 2", "wait 500")
    // The $16 line takes 100 − 16 = 84 coins; the arrow count reads 8.
    assertEquals((84, 8), (p.player.getCoins, p.player.getInventory.getCount("ARROW")))
  }

  @Test def tunicCraftingTurnsAPotionIntoATunic(): Unit = {
    val p = new Play("scripts.TunicCrafting", "block")
    val out = p("give TUNIC_SPEED", "give POTION_HEALING 2", "coins 150", "interact", "tick 3",
      "choose 1", "tick 3", "choose 1", "tick 3", "yes", "tick 3")
    assertTrue(out.contains("[confirm] encounters/siblings:crafting/confirm(Red Tunic)"))
    val inv = p.player.getInventory
    // The craft takes 100 of the 150 coins, the speed tunic and one of the two potions, and adds a
    // healing tunic.
    assertEquals(Seq(50, 0, 1, 1), Seq(p.player.getCoins, inv.getCount("TUNIC_SPEED"),
      inv.getCount("POTION_HEALING"), inv.getCount("TUNIC_HEALING")))
  }

  @Test def tunicCraftingRefusals(): Unit = {
    // Every run gives one POTION_HEALING and follows each answer with tick 3.
    def craft(setup: String*)(answers: String*) = {
      val p = new Play("scripts.TunicCrafting", "block")
      p(setup ++ Seq("give POTION_HEALING", "interact", "tick 3") ++ answers.flatMap(Seq(_, "tick 3")): _*)
    }
    // 50 coins falls short of the 100 that the crafting took above.
    assertTrue(craft("give TUNIC_SPEED", "coins 50")("choose 1", "choose 1", "yes")
      .contains("[say npc:default] ui/common:notEnoughMoney"))
    assertFalse(craft("give TUNIC_SPEED", "coins 150")("choose 2").exists(_.startsWith("[menu] encounters/siblings:crafting/choosePotion")))
    // Already owning the healing tunic stops the craft.
    assertTrue(craft("give TUNIC_HEALING", "coins 150")("choose 1", "choose 1")
      .contains("[say npc:default] encounters/siblings:crafting/alreadyHave"))
  }

  @Test def cheatMenuGivesMoneyAndMarksTheSave(): Unit = {
    val p = new Play("scripts.CheatMenu", "block")
    val out = p("coins 7", "interact", "tick 3", "choose 3", "tick 3")
    assertTrue(out.contains("  3. Get $5000"))
    // 7 + 5000.
    assertEquals(5007, p.player.getCoins)
    assertTrue(p.engine.getWorld.getSaveFile.getMeta.cheated)
  }

  @Test def cheatMenuGivesTheEightTokens(): Unit = {
    val p = new Play("scripts.CheatMenu", "block")
    // Choice 9 prints one give line per token, eight in all.
    assertEquals(8, p("interact", "tick 3", "choose 9", "tick 10").count(_.startsWith("[give]")))
    assertTrue(p("link N start", "move 10 -1", "tick 3").contains("[flag] token8CallQueued=true"))
  }

  @Test def rupertSellsUpgradesForMeteors(): Unit = {
    val p = new Play("scripts.npcs.Rupert", "npc")
    val menu = p("give METEOR 12", "give BOW", "interact", "wait 1500", "tick 5")
    // The title carries the 12 meteors owned.
    assertTrue(menu.contains("[menu] story/rupert:shop/title(12)"))
    p("choose 1", "tick 5")
    // Option 1 cost 10 of the 12 meteors.
    assertEquals(2, p.player.getCollectibles.getOwned(Collectibles.Kind.METEOR))
    assertEquals(1, p.player.getInventory.getCount("TUNGSTEN_SWORD"))
    // 2 meteors cannot pay for option 1 again, so none are taken.
    val poor = p("interact", "wait 1500", "tick 5", "choose 1", "tick 2")
    assertTrue(poor.contains("[description] story/rupert:shop/notEnough"))
    assertEquals(2, p.player.getCollectibles.getOwned(Collectibles.Kind.METEOR))
    // Cancels, tops the meteors up to 4 and buys option 4, which raises the bow's maximum ammo to
    // 50.
    p("choose " + items(poor).size, "tick 5", "give METEOR 2", "interact", "wait 1500", "tick 5", "choose 4", "tick 5")
    assertEquals(50, p.player.getInventory.getAny("BOW").getMaxAmmo)
  }
}
