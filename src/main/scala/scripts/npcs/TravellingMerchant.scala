/*
 * Runs a roaming merchant character that appears in one place per stage of a three-part quest
 * chain and sells a stock fixed for each world. initNPC decides whether this instance stays in the
 * scene. On each interaction, behavior either performs the trade or calls shopInteraction.
 * shopInteraction greets the player, opens the shop, advances the merchant1 to merchant3 quests,
 * and returns true when it has already shown the trade hint. shop builds its stock from one random
 * source seeded by the world name.
 */
package scripts.npcs

import assets.Strings
import net.bytten.gameutil.RandUtil
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.item.TunicsAndPotions
import net.bytten.inceptus.logic.layer.JournalQuestLayer
import net.bytten.inceptus.player.Pet.Kind
import net.bytten.inceptus.scripting.NPCEvent.Interact
import scala.util.continuations.cpsParam
import scripts.misc.LootSystem
import scripts.story.misc.Shopping

class TravellingMerchant extends Trader with LootSystem with Shopping {

  /**
   * Maps quest progress to a stage: 0 before merchant1 starts, 1 to 3 while that numbered quest is
   * in progress, and 4 once none is.
   */
  def questStage = if (getQuest("merchant1").isStarted) {
    if (getQuest("merchant1").isInProgress) 1
    else if (getQuest("merchant2").isInProgress) 2
    else if (getQuest("merchant3").isInProgress) 3
    else 4
  } else 0

  /**
   * At stages 0 to 3 the merchant may appear only at the location numbered by the stage. At stage
   * 4 any location matches.
   */
  def expectedLocationNum = if (questStage > 3) presentLocationNum else questStage

  def presentLocationNum = arg[Int](0)

  override def tradeNum = 4

  override def initNPC() {
    super.initNPC()

    // Removes this instance if it is in the wrong place, or if another merchant already carries
    // the tag, so that at most one stays.
    if (expectedLocationNum != presentLocationNum) getScene.removeMob(npc.id)
    else if (findMob("travelling-merchant").isDefined) getScene.removeMob(npc.id)
    else npc.setTags("travelling-merchant")
  }

  override def behavior() {
    when {
      case Interact(_) =>
        withWorldFrozen {
          if (!tradePerformed && getInventory.contains(wantedItem))
            trade()
          else if (!shopInteraction())
            tradeHintDialogue()
        }
    }
  }

  /**
   * The else branch passes cpsPass so that both branches have the continuation type that the
   * plugin requires.
   */
  def tradeHintDialogue() = if (tradePerformed) cpsPass else {
    val d = dialogue
    d sayRef ("encounters/traders:intro/" + tradeNum)
  }

  def shopInteraction() = {
    val stage = questStage

    val d = dialogue
    // At stage 3 the merchant skips the greeting and the shop and only hands over the reward.
    if (stage != 3) {
      if (metTravellingMerchant) {
        d sayRef "encounters/travellingmerchant:alreadyMet"
      } else {
        d sayRef "encounters/travellingmerchant:intro"

        // Seeded deterministically, so the first-meeting gift does not change on a retry.
        val loot = randomLoot(getDeterministicRandom,
          "travelling-merchant-freebie")
        givePlayer(loot)
        setQuestFlag("metTravellingMerchant", true)
      }
      shop()
    } else cpsPass

    if (stage < 3) {
      d sayRef ("encounters/travellingmerchant:quest/" + stage)
      // Example: at stage 1 this completes merchant1, and the next line starts merchant2. At stage
      // 0 nothing is completed.
      if (stage > 0) getQuest("merchant"+stage) complete()
      getQuest("merchant"+(stage+1)) start()
      getEngine pushLayer (new JournalQuestLayer(getEngine, getJournal,
          "merchant"+(stage+1)))

      // Waits for the journal layer to close before fading out.
      waitUntilTop()
      fadeOutBlocking(500)
      // Move the merchant out of sight before fading back in
      npc setPosition new Vec2D(-10,-10)
      fadeIn(500)

      tradeHintDialogue()
      true
    } else {
      if (stage == 3) {
        d sayRef "encounters/travellingmerchant:questComplete/0"
        getQuest("merchant3") complete()
        givePlayer(ItemRegistry generate "I_CHING")
      } else cpsPass

      d sayRef "encounters/travellingmerchant:questComplete/1"

      // Returning false makes behavior show the trade hint afterwards.
      false
    }
  }

  def shop(): Unit @cpsParam[Unit, Unit] = {
    // Every choice below draws from this one generator in sequence, so reordering the draws
    // changes the stock in existing worlds.
    val rand = RandUtil deterministicObj getPlayerData.getCurrentNormalizedWorldName
    val altBombKind = RandUtil uniformChoice (rand, List("MINES", "CROSS_BOMBS",
        "KAMIKAZE").toArray)
    val bombSellable = new BuyableItem(ItemRegistry generate altBombKind, 500,
        "New explosive", "You won't find this anywhere else! Probably.") {
      override def available() = getPlayerData.getInventory containsAny "BOMBS"
    }
    val petKind = RandUtil.uniformChoice(rand, (Kind.BAT :: Kind.PUMPKIN :: Nil).toArray)
    val petDesc = petKind match {
      case Kind.BAT => "The term 'murder machine' has been used."
      case Kind.PUMPKIN => "This one has a hard skin."
      case _ => "It's a feisty one!"
    }

    val allPotions = TunicsAndPotions allPotions getPlayerData
    val waterPotion = TunicsAndPotions getWater getPlayerData
    val potion1 = RandUtil.uniformChoice(rand, allPotions.filter{
      _ != waterPotion })
    // potion2 excludes both water and potion1, so the two random potions always differ.
    val potion2 = RandUtil.uniformChoice(rand, allPotions.filter{p =>
      p != waterPotion && p != potion1})
    val tunic1 = RandUtil.uniformChoice(rand,
        TunicsAndPotions getAvailableTunics getPlayerData)
    val otherTunics = TunicsAndPotions allTunics getPlayerData filter {
      _ != tunic1 }
    val tunic2 = RandUtil.uniformChoice(rand, otherTunics)

    val allPossible = List(
      new OneOff(bombSellable, "traveller_newbombs"),
      new OneOff(new BuyableItem(ItemRegistry generate "VENTRICLE", 500,
            "Family Heirloom", "Swagged by my granddaddy. Might still taste good?"),
        "traveller_ventricle"),
      new BuyablePotion(waterPotion, 50, "It's water. I think."),
      new BuyablePotion(potion1, 50,
          "Don't ask me what this does. I don't know."),
      new BuyablePotion(potion2, 50,
          "Don't ask me what this does. I don't know."),
      new OneOff(new BuyableTunicWithDesc(tunic1, 800,
          "Second-hand. Please ignore the stains."), "traveller_tunic1"),
      new OneOff(new BuyableTunicWithDesc(tunic2, 1000,
          "Brand new. It's the latest in fashion!"), "traveller_tunic2"),
      new OneOff(new BuyablePet(petKind, 60, petDesc), "traveller_pet")
    )

    // sortBy is stable, so the items end up ordered by disgust, and items with equal disgust are
    // ordered by value.
    val available = allPossible filter {_.available} sortBy (_.value) sortBy {
      _.disgust }
    shop(Strings get "ui/shops:travelling", available)
  }
}
