/*
 * Builds a potion shop: a date-seeded shuffle of the player's potions is cut to five, each becomes
 * a BuyablePotion, and only available ones are offered.
 */
package scripts

import java.text.SimpleDateFormat
import java.util.{Date, Random}

import assets.Strings
import net.bytten.inceptus.item.TunicsAndPotions
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Shopping

import scala.util.{Random => SRandom}

class PotionStore extends AdvancedScript[Block] with Shopping {
  def message =
    Strings.get("encounters/siblings:buyPotions")
  // of all potions, this day, take 5 random, create shop with these
  override def run() = {
    // Filtering after take(5) can leave fewer than five offers.
    val available = getPotions.filter(_.available)
    shop(Strings.get("ui/shops:potion"), available)
  }

  def todaysRandom() = {
    // The seed is the hash of today's yyyy-MM-dd string, so every call on the same day gets the
    // same seed.
    new Random(new SimpleDateFormat("yyyy-MM-dd").format(new Date()).hashCode)
  }

  def getPotions(): List[ShopBuyable] = {
    new SRandom(todaysRandom()).shuffle(TunicsAndPotions
      .allPotions(getPlayerData))
      .take(5)
      .map(new BuyablePotion(_, 25, message))
  }
}
