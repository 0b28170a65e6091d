/*
 * Runs a guild bank clerk conversation that lets the player move coins between their purse and a
 * stored balance. run greets the player, shows the balance, offers withdraw, deposit or exit, and
 * always ends with a farewell. Both transfer methods push a number picker and suspend until it
 * closes, reading the amount its callback stored. Withdrawals above the running limit pass only
 * through checkGuildShares.
 */
package scripts.minigame

import assets.Strings
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.menu.NumberInputLayer
import net.bytten.inceptus.logic.layer.menu.NumberInputLayer.ValueChanged
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations._

class InvestorAccountant extends AdvancedScript[Block] with Investing {
  override def run(): Unit @cps[Unit] = {
    val d = dialogue()
    import d._

    sayRef("encounters/guildbank:accountant/hello")

    val balanceStr = Strings.get("encounters/guildbank:accountant/balance", balance)
    // The returned index follows the option order, so 0 withdraws, 1 deposits and anything else
    // goes straight to the farewell.
    val choice = ask(balanceStr, List(
      Strings.get("encounters/guildbank:accountant/withdraw"),
      Strings.get("encounters/guildbank:accountant/deposit"),
      Strings.get("encounters/guildbank:accountant/exit")))
    (choice match {
      case 0 => withdraw()
      case 1 => deposit()
      // cpsPass gives this branch a CPS type so it matches the suspending branches.
      case _ => cpsPass()
    }): Unit @cps[Unit]

    sayRef("encounters/guildbank:accountant/bye")
  }

  def withdraw(): Unit@cps[Unit] = {
    val d = dialogue()
    import d._

    if (balance <= 0)
      sayRef("encounters/guildbank:accountant/withdrawNoMoney")
    else {
      var amount = 0
      // Capped by purse room too: balance 500, max coins 300 and 250 carried gives min(500, 50) =
      // 50.
      val withdrawMax: Int = math.min(balance, getPlayerData.getMaxCoins - getPlayerData.getCoins).toInt
      if (withdrawMax < 1)
        sayRef("encounters/guildbank:accountant/withdrawCantCarry")
      else {
        val msg = Strings.get("encounters/guildbank:accountant/withdrawHowMuch", balance)
        getEngine.pushLayer(new NumberInputLayer(getEngine, msg, "$${0}",
          1, withdrawMax, 0, new ValueChanged {
            override def changed(value: Int): Unit = amount = value
          }))
        // Suspends until the picker leaves the top of the stack, so amount below holds the chosen
        // value.
        waitUntilTop()

        // amount stays 0 if the callback never fired, and then nothing is moved.
        if (amount > 0) {
          // The limit counts every earlier withdrawal plus this one.
          var success = (amount + totalWithdrawn <= withdrawalLimit)
          if (!success) {
            success = checkGuildShares()
            cpsPass()
          } else cpsPass()
          if (success) {
            setTotalWithdrawn(totalWithdrawn + amount)
            getPlayerData.setCoins(getPlayerData.getCoins + amount)
            setBalance(balance - amount)
            sayRef("encounters/guildbank:accountant/withdrawn", balance)
          } else cpsPass()
        } else cpsPass()
      }
    }
  }

  def deposit(): Unit@cps[Unit] = {
    val d = dialogue()
    import d._

    // A player with no coins is refused before the picker opens.
    if (getPlayerData.getCoins == 0)
      sayRef("encounters/guildbank:accountant/depositNoMoney")
    else {
      var amount = 0
      val depositMax: Int = getPlayerData.getCoins
      val msg = Strings.get("encounters/guildbank:accountant/depositHowMuch", balance)
      getEngine.pushLayer(new NumberInputLayer(getEngine, msg, "$${0}",
        1, depositMax, 0, new ValueChanged {
          override def changed(value: Int): Unit = amount = value
        }))
      waitUntilTop()

      if (amount > 0) {
        setBalance(balance + amount)
        getPlayerData.setCoins(getPlayerData.getCoins - amount)
        sayRef("encounters/guildbank:accountant/deposited", balance)
      } else cpsPass()
    }
  }

  // Holders of GILD stock may withdraw beyond the limit
  def checkGuildShares(): Boolean@cps[Unit] = {
    val d = dialogue()
    import d._
    sayRef("encounters/guildbank:accountant/withdrawalLimitExceeded")

    // The IOU and quest completion happen only while no IOU is carried, so repeat visits skip
    // them.
    if (!getInventory.contains("IOU")) {
      givePlayer(ItemRegistry.generate("IOU"))
      getQuest("withdrawal-limit").complete()
      cpsPass()
    } else cpsPass()

    // Holding at least one GILD share lets this withdrawal go ahead.
    if (holdings("GILD") > 0) {
      sayRef("encounters/guildbank:accountant/ownsGildStock")
      true
    }
    else {
      sayRef("encounters/guildbank:accountant/gildStockHint")
      false
    }
  }
}
