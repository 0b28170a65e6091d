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

  private var archangelMurders = 0
  def getName: String = "Player"
  /** The world's name as used in map ids. */
  def getCurrentNormalizedWorldName: String = "world"
  val visited = scala.collection.mutable.Set[String]()
  def isVisited(sceneId: String): Boolean = visited(sceneId)
  val lastScenePerMap = new java.util.HashMap[String, String]()
  def getLastScenePerMap: java.util.Map[String, String] = lastScenePerMap
  def getArchangelMurders: Int = archangelMurders
  def setArchangelMurders(n: Int): Unit = { archangelMurders = n; engine.print("murders", String.valueOf(n)) }

  def describe: String = "coins=" + coins + " items=" +
    inventory.items.map { case (i, n) => if (n == 1) i.id else i.id + "x" + n }.mkString(",") +
    " quests=" + journal.describe
}
