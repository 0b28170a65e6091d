/* Stand-in for the engine's investments (the guild bank account and the slot machine's stocks),
 * written from the scripts' calls: the config comes from /data/investments.json (symbols with
 * their starting price and holding limit, bank symbols, headlines, withdrawalLimit). */
package net.bytten.inceptus.player

import scala.collection.JavaConverters._
import scala.collection.mutable
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON

class Investments {
  def config: JSON = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/investments.json")
  private def symbolConfig(symbol: String): JSON = {
    val s = config.get("symbols")
    if (!s.has(symbol)) throw new IllegalArgumentException("no such symbol: " + symbol)
    s.get(symbol)
  }

  private var money = 0L
  private var totalWithdrawn = 0L
  private var leverPulls = 0
  private val prices = mutable.Map[String, Int]()
  private val holdings = mutable.Map[String, Int]()

  def getSymbols: java.util.List[String] = config.get("symbols").keySet.asScala.toList.sorted.asJava
  def getBankSymbols: java.util.List[String] = config.getList(JSON.cString, "bankSymbols")

  def getMoney: Long = money
  def setMoney(m: Long): Unit = money = m
  def getTotalWithdrawn: Long = totalWithdrawn
  def setTotalWithdrawn(t: Long): Unit = totalWithdrawn = t
  def getLeverPulls: Int = leverPulls
  def setLeverPulls(n: Int): Unit = leverPulls = n

  def getPrice(symbol: String): Int = prices.getOrElse(symbol, symbolConfig(symbol).getInt("price"))
  def setPrice(symbol: String, p: Int): Unit = { symbolConfig(symbol); prices(symbol) = p }
  def getMaxHoldings(symbol: String): Int = symbolConfig(symbol).getInt("maxHoldings")
  def getHoldings(symbol: String): Int = { symbolConfig(symbol); holdings.getOrElse(symbol, 0) }
  def setHoldings(symbol: String, n: Int): Unit = { symbolConfig(symbol); holdings(symbol) = n }

  def describe: String = "investments money=" + money + " withdrawn=" + totalWithdrawn +
    " pulls=" + leverPulls + getSymbols.asScala.map(s => " " + s + "=" + getHoldings(s) + "@" + getPrice(s)).mkString
}
