/* Stand-in for the engine's saved player data. */
package net.bytten.inceptus.player

class PlayerData {
  private var coins = 0
  def getCoins: Int = coins
  def setCoins(c: Int): Unit = coins = c

  def describe: String = "coins=" + coins
}
