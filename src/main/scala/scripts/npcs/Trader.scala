/*
 * Runs one trader in a chain of item swaps: the trader whose index n comes from the script's first
 * argument wants item n and gives item n+1. Talking to it freezes the world, then thanks the
 * player if the swap is done, trades if the player holds the wanted item, or otherwise plays an
 * intro line.
 */
package scripts.npcs

import net.bytten.inceptus.item.{TunicsAndPotions, ItemRegistry}
import net.bytten.inceptus.player.Journal.Quest
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.story.misc.Story
import util.continuations._

class Trader extends NPCScript with Story {

  /**
   * Keys run 0 to 7, so tradeNum must lie in 0..6 for rewardItem to exist.
   */
  def items = Map(
    0 -> TunicsAndPotions.getWater(getPlayerData).asPotionItem(),
    1 -> ItemRegistry.generate("RED_PAPERCLIP"),
    2 -> ItemRegistry.generate("FISH_PEN"),
    3 -> ItemRegistry.generate("FORGED_DEED"),
    4 -> ItemRegistry.generate("BRIEFCASE"),
    5 -> ItemRegistry.generate("SWEATY_SHIRT"),
    6 -> ItemRegistry.generate("BEAR_CLAW"),
    7 -> ItemRegistry.generate("BINOCULARS")
  )

  def tradeNum = arg[Int](0)
  def tradePerformed = performedTrade(tradeNum)
  def wantedItem = items(tradeNum)
  def rewardItem = items(tradeNum + 1)

  override def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/traders")
    // Each trader has two rows: before and after the trade
    sprite.setSheetRow(tradeNum*2 + (if (tradePerformed) 1 else 0))
    sprite.setAnimationSlowness(4)
    npc.setAnimateRegardless(true)
  }

  override def behavior() {
    when {
      case _: NPCEvent.Interact => tradeInteraction()
    }
  }

  def tradeInteraction(): Unit @cpsParam[Unit,Unit] = {
    val d = dialogue
    withWorldFrozen {
      if (tradePerformed) {
        d.sayRef("encounters/traders:thanks/"+tradeNum)
      }
      else {
        if (getInventory.contains(wantedItem))
          trade()
        else
          d.sayRef("encounters/traders:intro/"+tradeNum)
      }
    }
  }

  def trade(): Unit @cpsParam[Unit,Unit] = {
    val d = dialogue
    d.sayRef("encounters/traders:accept/"+tradeNum)
    sleep(500)
    d.sayRef("encounters/traders:reward/"+tradeNum)
    // Takes one of the wanted item.
    getInventory.setCount(wantedItem, getInventory.getCount(wantedItem)-1)
    // Moves to the "after" row at once, matching the layout used in initNPC.
    sprite.setSheetRow(sprite.getSheetRow+1)
    givePlayer(rewardItem)
    setPerformedTrade(tradeNum)

    val q1: Quest = getQuest("trade"+tradeNum)
    val q2: Quest = getQuest("trade"+(tradeNum+1))

    // Either quest may be absent, so each is touched only if found.
    if (q1 != null) getQuest("trade"+tradeNum).complete()
    if (q2 != null) getQuest("trade"+(tradeNum+1)).start()
  }
}
