/*
 * Simulates one lever pull of an investment slot machine. NextPull takes three symbols, a bank and
 * a headline from one Random, and lets the headline's bias skew a roll. The roll picks a
 * PullResult, which sets both the cylinder faces shown and how far each drawn symbol's price
 * moves. All vals are computed in declaration order during construction and share that Random, so
 * reordering them changes every later draw for a given seed. Investing gives scripts access to the
 * player's investment state and seeds each pull from the attached object's id and the pull count.
 */
package scripts.minigame

import java.util

import net.bytten.gameutil.{TextSubstitution, RandUtil}
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.player.Investments
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.json.JSON
import TextSubstitution.IVariables

import scala.collection.JavaConversions._

sealed class PullResult(val roi: Double)
case object ThreeOfKind extends PullResult(2)
case object TwoCoins extends PullResult(1.25)
case object OneCoin extends PullResult(1.05)
case object Worthless extends PullResult(0.5)

class NextPull(investments: Investments, val rand: util.Random) {

  val symbols = {
    val s = RandUtil.shuffled(rand, investments.getSymbols)
    List(s get 0,s get 1,s get 2)
  }

  val bank = RandUtil.uniformChoice(rand, investments.getBankSymbols)

  private val headlineData: JSON = RandUtil.uniformChoice(
    rand, investments.config.getArray("headlines"))

  val bias = headlineData.getString("bias") match {
    case "up" => 1
    case "down" => -1
    case _ => 0
  }

  val headline = {
    val format = headlineData.getString("text")
    val args = Map[String,String](
      "bank" -> bank,
      "symbol1" -> symbols(0),
      "symbol2" -> symbols(1),
      "symbol3" -> symbols(2)
    )
    TextSubstitution.substitute(
      new IVariables {
        override def get(key: String) = args(key)
      }, format)
  }

  /**
   * With upward bias 63 becomes 50, so rolls fall in 0..50 and favour the low (better) results.
   * With downward bias 0 becomes 12, so rolls fall in 12..63 and ThreeOfKind cannot occur.
   */
  val roll = {
    val combos = 64
    val baseRoll = rand.nextInt(combos)
    bias match {
      // N.B. the following formulas only work for 64 combos
      case b if b > 0 => (baseRoll * 0.8).toInt
      case b if b < 0 => (combos - 0.8*(combos-baseRoll)).toInt
      case _ => baseRoll
    }
  }

  /**
   * With no bias, 4 of the 64 rolls give ThreeOfKind, 9 give TwoCoins, 27 give OneCoin and 24 give
   * Worthless.
   */
  val result: PullResult = roll match {
    case i if i < 4 => ThreeOfKind
    case i if i < 13 => TwoCoins
    case i if i < 40 => OneCoin
    case _ => Worthless
  }

  private def threeOfKind(kind: Int) = List(kind,kind,kind)

  /**
   * Inserting at a random index 0..2 places the single value 1..3 among two zero faces, so exactly
   * two faces are 0.
   */
  private def twoCoins(): List[Int] = {
    val nonCoinPos = rand.nextInt(3)
    val nonCoinValue = rand.nextInt(3) + 1
    val result = new util.ArrayList[Int]()
    result.add(0)
    result.add(0)
    result.add(nonCoinPos, nonCoinValue)
    result.toList
  }

  /**
   * Mirror of twoCoins: a single 0 is inserted at a random index among two values drawn from 1..3.
   */
  private def oneCoin(): List[Int] = {
    val coinPos = rand.nextInt(3)
    val result = new util.ArrayList[Int]()
    result.add(rand.nextInt(3) + 1)
    result.add(rand.nextInt(3) + 1)
    result.add(coinPos, 0)
    result.toList
  }

  private def worthless(): List[Int] = {
    // ensure that worthless results can look like two of a kind
    // occasionally
    val result = if (rand.nextInt(9) < 2) {
      val pairVal = rand.nextInt(3) + 1
      var nonPairVal = pairVal
      while (nonPairVal == pairVal)
        nonPairVal = rand.nextInt(3) + 1
      List(pairVal,pairVal,nonPairVal)
    } else {
      List(1,2,3)
    }
    // randomize order
    RandUtil.shuffled(rand, seqAsJavaList(result)).toList
  }

  val cylinders = result match {
    // the roll (0-3) selects which kind is tripled
    case ThreeOfKind => threeOfKind(roll)
    case TwoCoins => twoCoins()
    case OneCoin => oneCoin()
    case _ => worthless()
  }

  val resultPrices = symbols map {
    symbol:String =>
    // The ROI is raised to a random power in [0,1), so a Worthless pull on price 100 with draw 0.5
    // gives about 70.7.
    val newValF = investments.getPrice(symbol) * Math.pow(result.roi, rand.nextDouble())
    // Rounds away from zero, so 70.7 becomes 71.
    val newValI = if (newValF < 0) newValF.floor.toInt else newValF.ceil.toInt
    symbol -> newValI
  } toMap

  val quotes = symbols map {
    // The quantity shown is 1..max-1, so getMaxHoldings must be at least 2 or nextInt throws.
    symbol => symbol + " x" + (rand.nextInt(investments.getMaxHoldings(symbol) - 1)+1) +
      " $" + resultPrices(symbol) + " " + priceDiffStr(symbol)
  }

  private def priceDiff(symbol:String) =
    resultPrices(symbol) - investments.getPrice(symbol)

  /**
   * A zero change counts as a rise; a fall shows its magnitude, e.g. -5 becomes "_5".
   */
  private def priceDiffStr(symbol:String) = priceDiff(symbol) match {
    case d if d >= 0 => "#{color:p030}^"+d
    case d => "#{color:p500}_"+(-d)
  }

  def postPullPrice(symbol: String) =
    // Symbols not drawn this pull keep their current price.
    resultPrices.getOrElse(symbol, investments.getPrice(symbol))
}

trait Investing { this: AdvancedScript[_ <: GameObject] =>

  def investments: Investments =
    getPlayerData.getInvestments

  def withdrawalLimit =
    investments.config.getInt("withdrawalLimit")

  def balance: Long =
    investments.getMoney
  def setBalance(amount: Long): Unit =
    investments.setMoney(amount)

  def totalWithdrawn: Long =
    investments.getTotalWithdrawn
  def setTotalWithdrawn(amount: Long): Unit =
    investments.setTotalWithdrawn(amount)

  def holdings(symbol: String): Int =
    investments.getHoldings(symbol)
  def setHoldings(symbol: String, amount: Int): Unit =
    investments.setHoldings(symbol, amount)
  def maxHoldings(symbol: String): Int =
    investments.getMaxHoldings(symbol)

  def leverPulls: Int =
    investments.getLeverPulls
  def setLeverPulls(amount: Int): Unit =
    investments.setLeverPulls(amount)

  def nextPullRandom() =
    // XOR with the pull count gives each successive pull a different seed, while the same object
    // and count always reproduce the same draws.
    new util.Random(getAttachedTo.id.hashCode ^ leverPulls)

  def nextPull() = new NextPull(investments, nextPullRandom())
}
