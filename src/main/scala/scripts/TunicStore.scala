/*
 * Opens a tunic shop with up to five tunics drawn from the player's full tunic list. The list is
 * shuffled with a seed taken from today's date, so the stock stays the same all day and changes
 * the next.
 */
package scripts

import java.util
import java.util.Random

import assets.Strings
import net.bytten.inceptus.item.TunicsAndPotions
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Shopping

class TunicStore extends AdvancedScript[Block] with Shopping {
  override def run() = {
    // Unavailable tunics are dropped after picking five, so fewer may show.
    val available = getTunics().filter(_.available)
    shop(Strings.get("ui/shops:tunic"), available)
  }

  def message =
    Strings.get("encounters/siblings:buyTunics")

  def todaysRandom(): Random = {
    val format = new java.text.SimpleDateFormat("yyyy-MM-dd")
    val dateString = format.format(new java.util.Date())
    // Equal date strings hash equally, so each call on one day shuffles identically.
    new util.Random(dateString.hashCode)
  }

  def getTunics(): List[ShopBuyable] = {
    // Every offered tunic costs 500.
    new scala.util.Random(todaysRandom())
      .shuffle(TunicsAndPotions.allTunics(getPlayerData))
      .take(5)
      .map(new BuyableTunic(_, 500, message))
  }
}
