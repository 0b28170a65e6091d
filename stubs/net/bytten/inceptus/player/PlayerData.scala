/* Stand-in for the engine's saved player data. */
package net.bytten.inceptus.player

import net.bytten.inceptus.GameEngine

class PlayerData(engine: GameEngine) {
  private var coins = 0
  private val inventory = new Inventory
  private val journal = new Journal(engine)

  def getCoins: Int = coins
  def setCoins(c: Int): Unit = if (c != coins) { coins = c; engine.print("coins", String.valueOf(c)) }
  def getInventory: Inventory = inventory
  def getJournal: Journal = journal

  /** Per player index: dead players leave a corpse until revived. */
  private var dead = Set[Int]()
  def isDead(index: Int): Boolean = dead(index)
  def setDead(index: Int, d: Boolean): Unit = {
    dead = if (d) dead + index else dead - index
    engine.print(if (d) "dead" else "revived", "player" + index)
  }
  /** Hearts of the players who have no mob in the scene (the dead and revived). */
  private var storedHearts = Map[Int, Double]()
  def setHearts(index: Int, h: Double): Unit = storedHearts += index -> h
  def getHearts(index: Int): Double = storedHearts.getOrElse(index, 0.0)
  /** Heart containers lost to deaths and not yet healed. */
  var bleedingHeartContainers = 0
  def getPlayerColor(): net.bytten.inceptus.view.Pindxed = new net.bytten.inceptus.view.Pindxed(0, 0x115, 0x200, 0x555)

  def describe: String = "coins=" + coins + " items=" +
    inventory.items.map { case (i, n) => if (n == 1) i.id else i.id + "x" + n }.mkString(",") +
    " quests=" + journal.describe
}
