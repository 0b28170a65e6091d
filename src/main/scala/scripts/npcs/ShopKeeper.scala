/*
 * Configures a shopkeeper NPC's sprite, then, on each interaction, builds a stock list and opens
 * the general shop with it. Stock is picked with one random source from getDeterministicRandom: a
 * pet kind, the healing potion plus one other potion, two different tunics from a generator
 * derived from it, and possibly a lost library book. Some entries are wrapped in OneOff with a
 * string key. The full list is filtered by availability and sorted before being passed to shop.
 */
package scripts.npcs

import assets.Strings
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.item.{ItemRegistry, TunicsAndPotions}
import net.bytten.inceptus.logic.mob.effect.HealingEffect
import net.bytten.inceptus.player.Pet.Kind
import net.bytten.inceptus.view.Pindxed

import net.bytten.inceptus.scripting._

import scripts.story.misc.{Shopping, Story}
import TunicsAndPotions._

class ShopKeeper extends NPCScript with Shopping with Story {

  override def initNPC(): Unit = {
    // The sprite is drawn the same whichever way the NPC faces.
    npc.setDirectional(false)
    sprite.setSheetName("npcs/shopkeeper-ursine")
    sprite.setColors(new Pindxed(
      0x000,
      0x444,
      0x555,
      0x144))
    sprite.setAnimationSlowness(5)
  }

  override def behavior(): Unit = {

    when {
      case _: NPCEvent.Interact =>
        // The greeting plays before the stock is built and the shop opens.
        dialogue.sayRef("encounters/shopkeeper:bearDialogue")

        val rand = getDeterministicRandom
        val petKind = RandUtil.uniformChoice(rand,
          List(Kind.BAT, Kind.PUMPKIN).toArray)
        val petDesc =
          if (petKind == Kind.BAT)
            "Widely feared by all kinds of monsters."
          else if (petKind == Kind.PUMPKIN)
            "This one has a hard skin."
          else
            "It's a feisty one."

        val healthPotion =
          // This needs at least one potion whose effect is HealingEffect; if none exists, .get
          // throws NoSuchElementException.
          allPotions(getPlayerData).find(_.getEffect == HealingEffect).get
        // Every potion equal to the healing one is removed, so the second potion on sale is always
        // a different one.
        val otherPotions = allPotions(getPlayerData).filter(_ != healthPotion)
        val otherPotion = RandUtil.uniformChoice(rand, toJavaList(otherPotions))
        // Both tunic picks use a generator derived from rand, and it is derived only after the pet
        // and potion draws.
        val tunicRand = RandUtil.sub(rand)
        val tunic1 = RandUtil.uniformChoice(tunicRand,
          getAvailableTunics(getPlayerData))
        // The second tunic comes from all tunics, not only the available ones, and is never equal
        // to tunic1.
        val otherTunics = allTunics(getPlayerData).filter(_ != tunic1)
        val tunic2 = RandUtil.uniformChoice(tunicRand, toJavaList(otherTunics))

        val libBooks = getPlayerData.getLibraryBooks
        var book = libBooks.getBookWithShopKeeper
        // A book is assigned once. It is marked dropped and stored as the shopkeeper's book, so
        // later interactions reuse it through getBookWithShopKeeper instead of drawing again.
        if (book == null && libBooks.getUndroppedLostBooks.size > 0) {
          book = RandUtil.uniformChoice(rand, libBooks.getUndroppedLostBooks)
          libBooks.setDropped(book, true)
          libBooks.setBookWithShopKeeper(book)
        }

        // The book entry is appended only when a book was found; otherwise the list ends with the
        // bike.
        val allPossible: List[ShopBuyable] = List(
          new BuyableItem(ItemRegistry.generate("ARROW"), 16, "16 Arrows",
            "Sharpest arrows $1 each."),
          new BuyableItem(ItemRegistry.generate("BOMB_AMMO"), 16, "16 Bombs",
            "Explosives $1 each."),
          new BuyableItem(ItemRegistry.generate("CROSS_BOMB_AMMO"), 16, "16 Cross Bombs",
            "Special offer."),
          new BuyableItem(ItemRegistry.generate("MINE_AMMO"), 16, "16 Mines",
            "Special offer."),
          new BuyableItem(ItemRegistry.generate("KAMIKAZE_AMMO"), 16, "16 Gliders",
            "Special offer."),
          new BuyableItem(ItemRegistry.generate("HEART"), 10, "Heal 8 Hearts",
            "High-quality haggis made from free-range bat hearts."),

          new OneOff(new BuyableItem(ItemRegistry.generate("VENTRICLE"), 250, "Family Heirloom",
            "Grandfather had two of these, but one was stolen."),
            "ventricle"),

          new BuyablePotion(healthPotion, 50, "I don't know what this does."),
          new BuyablePotion(otherPotion, 50, "I don't know what this does."),

          new OneOff(new BuyableTunicWithDesc(tunic1, 20,
            "Second-hand, but in good condition."), "tunic1"),
          new OneOff(new BuyableTunicWithDesc(tunic2, 1000,
            "Brand new fashionable tunic."), "tunic2"),

          new OneOff(new BuyablePet(petKind, 60, petDesc), "pet"),
          new OneOff(new UnbuyableBicycle(), "bike")
        ) ::: (
          if (book != null)
            List(new OneOff(new BuyableBook(book, "Arcane Book",
            "Couldn't understand it. Don't want it."),
              "book"))
          else Nil
        )

        // Sorted by price; the stable second sort moves disgusting items last
        val available = allPossible
          .filter(_.available)
          .sortBy(_.value)
          .sortBy(_.disgust)

        // The shop title is looked up from the strings table.
        shop(Strings.get("ui/shops:general"), available)
    }

  }

}
