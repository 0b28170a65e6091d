/*
 * Runs a crafting encounter: after an intro line, the player picks a tunic and then a potion from
 * ChooseItemLayer menus, and cancelling either pick ends the script. If the potion's tunic form is
 * not already owned, and the player confirms and has enough coins, one of each chosen item is used
 * up and the new tunic is given. chooseItem suspends through continuations until the menu is done,
 * then reads its choice.
 */
package scripts

import assets.Strings
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.item.TunicPotion.Potion
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam

class TunicCrafting extends AdvancedScript[Block] {

  /**
   * Coin cost of one craft, checked and paid only after confirmation.
   */
  val price = 100

  override def run(): Unit @cpsParam[Unit,Unit] = {
    val d = dialogue

    d.sayRef("encounters/siblings:crafting/intro")

    val tunic = chooseItem(Strings.get(
      "encounters/siblings:crafting/chooseTunic"), "tunic")
    // cpsPass gives this branch a CPS-typed value to match the suspending else branch.
    if (tunic == null) cpsPass
    else {
      val potionItem = chooseItem(Strings.get(
        "encounters/siblings:crafting/choosePotion"), "potion")
      if (potionItem != null) {
        val potion = potionItem.getModifier.asInstanceOf[Potion].getTunicPotion
        val known = getPlayerData.getKnownDescriptions.contains(
          potion.getDescription)
        val tunicName =
          // Uses the same known/unknown naming rule as ChooseItemLayer.getName.
          if (known) potion.getName
          else potion.getDescription.asTunic
        val newTunicItem = potion.asTunicItem
        if (getPlayerData.getInventory.contains(newTunicItem)) {
          d.sayRef("encounters/siblings:crafting/alreadyHave")
        }
        else {
          val ok = confirm(Strings.get(
            "encounters/siblings:crafting/confirm", tunicName))
          if (ok) {
            // With exactly 100 coins the check passes and leaves 0.
            if (getPlayerData.getCoins >= price) {
              getPlayerData.setCoins(getPlayerData.getCoins - price)
              getPlayerData.getInventory.setCount(tunic,
                getPlayerData.getInventory.getCount(tunic)-1)
              getPlayerData.getInventory.setCount(potionItem,
                getPlayerData.getInventory.getCount(potionItem)-1)
              givePlayer(potion.asTunicItem)
            } else {
              d.sayRef("ui/common:notEnoughMoney")
            }
          }
        }
      }
    }
  }

  def chooseItem(title:String, itemCategory:String): GameItem @cpsParam[Unit,Unit] = {
    val menu = new ChooseItemLayer(getEngine, getPlayerData, title,
      itemCategory)
    getEngine.pushLayer(menu)
    // Resumes once this script's layer is on top again, so choice holds the pick or null.
    waitUntilTop
    menu.choice
  }
}
