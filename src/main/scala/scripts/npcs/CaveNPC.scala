/*
 * Defines the randomized NPCs that can appear in caves and picks which one to spawn for a loot
 * tier. Each NPC shares one lazily created random generator, which sets its sprite row and colours
 * at init, then its stock, loot or chosen effect. When the player interacts, the NPC turns to face
 * them and either hands over loot from the pool named by its first argument and walks off, opens a
 * shop, or reveals a potion/tunic effect. Every choice comes from that one shared generator, so
 * changing the order of draws changes what each NPC picks.
 */
package scripts.npcs

import assets.Strings
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.item._
import net.bytten.inceptus.logic.mob.effect.{EffectDefinition, HealingEffect}
import net.bytten.inceptus.persist.Persist.Kind._
import net.bytten.inceptus.scripting.NPCEvent.Interact
import net.bytten.inceptus.scripting.NPCScript
import scripts.misc.LootSystem
import scripts.story.misc.Shopping

import scala.util.continuations._

object CaveNPC {
  /**
   * Copies the Scala list into a Java ArrayList so the Java-side RandUtil.uniformChoice can pick
   * one element with the given generator.
   */
  def uniformChoice[T](r: java.util.Random, options: List[T]): T = {
    val javaOptions = new java.util.ArrayList[T]
    options.foreach(javaOptions add _)
    RandUtil.uniformChoice[T](r, javaOptions)
  }

  /**
   * Tiers 1 and 2 choose between two NPC types and tier 3 among three; any other tier fails the
   * assertion.
   */
  def getRandomNPC(r: java.util.Random, tier: Int): Class[_ <: NPCScript] = {
    val options : List[Class[_ <: NPCScript]] =  tier match {
      case 1|2 => List(classOf[ItemGivingNPC], classOf[SellerNPC])
      case 3   => List(classOf[ItemGivingNPC], classOf[PotionEffectTellerNPC],
        classOf[SellerNPC])
      case _   => assert(false, "Unhandled loot tier"); List()
    }
    uniformChoice(r, options)
  }

  protected abstract class BaseCaveNPC extends NPCScript with LootSystem {
    /**
     * Lazy, so it is created on first use, and every later draw on this NPC advances the same
     * sequence.
     */
    lazy val random = getDeterministicRandom
    def lootPool = arg[String](0)

    override def initNPC() {
      sprite.setSheetName("npcs/random")
      // nextInt(4) picks a sprite-sheet row from 0 to 3.
      sprite.setSheetRow(random.nextInt(4))
      sprite.setColors(RandomTownNPC.randomHumanColors(random))
      npc.setBaseSpeed(0.1875)
    }

    /**
     * Fades out, removes this NPC from the quest scene while the screen is hidden, then fades back
     * in; the blocking calls suspend the script between steps.
     */
    def fadeRemove(): Unit @cps[Unit] = {
      fadeOutBlocking(200, 0)
      getScene(QUEST).removeMob(npc.id)
      fadeInBlocking(200, 0)
    }
  }

  class ItemGivingNPC extends BaseCaveNPC {
    def behavior() { when { case _: Interact =>
      turnMobToFace(npc, getPlayerMob.getPosition)
      dialogue.sayRef("encounters/caves:itemGiver")

      /* lookup personal loot from table
         give to player */
      val loot = randomLoot(random,lootPool)

      // Records the loot id against the current scene before the item is handed over.
      getPlayerData.addDroppedLoot(loot.id, getScene.id)
      givePlayer(loot)

      walkOff(QUEST)
    }}
  }

  class SellerNPC extends BaseCaveNPC with Shopping {
    /**
     * Lazy, so the stock is built on the first interaction and kept after that: draw 1 gives the
     * pharmacy, 2 the clothing store, and 0 the general store.
     */
    lazy val store = random.nextInt(3) match {
      case 1 => getPharmacy
      case 2 => getClothingStore
      case _ => getGeneralStore
    }

    def behavior() { when { case _: Interact =>
      turnMobToFace(npc, getPlayerMob.getPosition)
      dialogue.sayRef(uniformChoice(random, List(
        "encounters/caves:itemSeller/0",
        "encounters/caves:itemSeller/1"
      )))
      val available = store.filter(_.available)
      println(available)
      shop(Strings.get("ui/shops:cave"), available)
    }}

    def getGeneralStore(): List[ShopBuyable] = {
      // The .get throws if no potion has the healing effect.
      val healthPotion = TunicsAndPotions.allPotions(getPlayerData)
        .find(_.getEffect == HealingEffect).get
      val otherPotions = TunicsAndPotions.allPotions(getPlayerData)
        .filter(_ != healthPotion)
      // The second potion is drawn from every potion except the healing one, so the two potion
      // slots never offer the same potion.
      val otherPotion = uniformChoice(random, otherPotions)
      val tunic = uniformChoice(random,
        TunicsAndPotions.availableTunics(getPlayerData))

      List(
        /* heal 8 hearts */
        new BuyableItem(
          ItemRegistry.generate("HEART"), 10,
          "Heal 8 Hearts","Traditional bat heart cheesecake."),
        new BuyablePotion(
          healthPotion, 25,
          "Quench your thirst with this strange liquid."),
        new BuyablePotion(
          otherPotion, 25,
          "Quench your thirst with this strange liquid."),
        new BuyableTunicWithDesc(
          tunic, 500,
          "Mostly clean, ignore the stains."),
        new BuyableItem(
          ItemRegistry.generate("ARROW"), 16,
          "16 Arrows",
          "Arrows - $1 each."),
        new BuyableItem(
          ItemRegistry.generate("BOMB_AMMO"), 16,
          "16 Bombs",
          "Bombs - $1 each."),
        new BuyableItem(
          ItemRegistry.generate("CROSS_BOMB_AMMO"), 16,
          "16 Cross Bombs",
          "Special offer."),
        new BuyableItem(
          ItemRegistry.generate("MINE_AMMO"), 16,
          "16 Mines",
          "Special offer."),
        new BuyableItem(
          ItemRegistry.generate("KAMIKAZE_AMMO"), 16,
          "16 Gliders",
          "Special offer.")
      )
    }

    def getPharmacy(): List[ShopBuyable] =
      // Wrapping the shared Java generator makes the shuffle use the same sequence; take(5) gives
      // fewer items if fewer than five potions exist. The description is drawn again for each
      // potion.
      new scala.util.Random(random)
        .shuffle(TunicsAndPotions.allPotions(getPlayerData))
        .take(5)
        .map(new BuyablePotion(
          _, 25,
          uniformChoice(random, List(
            "Normally available only under prescription.",
            "Special discount offer."))))

    def getClothingStore(): List[ShopBuyable] =
      new scala.util.Random(random)
        .shuffle(TunicsAndPotions.allTunics(getPlayerData))
        .take(5)
        .map(new BuyableTunic(
          _, 500,
          uniformChoice(random, List(
            "The latest in fashion.",
            "Would you like to try it on?"))))
  }

  class PotionEffectTellerNPC extends BaseCaveNPC {
    /**
     * Chosen once per NPC from the definitions that are Both, so repeated interactions describe
     * the same effect.
     */
    lazy val effectDesc: (EffectDefinition, TunicPotionDescription) = {
      val tpDefn = uniformChoice(random, TunicsAndPotions.all
        .filter(_.isInstanceOf[Both]))
      val effect = tpDefn.effect
      (effect, TunicsAndPotions.descriptions(getPlayerData)(effect))
    }

    def behavior() { when { case _: Interact =>
      turnMobToFace(npc, getPlayerMob.getPosition)
      val (effect, desc) = effectDesc
      dialogue.sayRef("encounters/caves:effectTeller",
        desc.asPotion, desc.asTunic, effect.name)
      // Marks the description as known after it has been spoken.
      getPlayerData.addKnownDescription(desc)
    }}
  }
}
