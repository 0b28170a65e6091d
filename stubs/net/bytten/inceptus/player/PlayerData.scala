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

  def describe: String = "coins=" + coins + " items=" +
    inventory.items.map { case (i, n) => if (n == 1) i.id else i.id + "x" + n }.mkString(",") +
    " quests=" + journal.describe

  private val phoneContacts = scala.collection.mutable.LinkedHashMap[String, PhoneContact]()
  def hasPhoneContact(id: String): Boolean = phoneContacts.contains(id)
  def addPhoneContact(c: PhoneContact): Unit = phoneContacts(c.id) = c
  def getPhoneContacts: Seq[PhoneContact] = phoneContacts.values.toSeq
  /** The player's chosen name, the save's seed, and where the world's map stands. */
  def getName: String = "player"
  def getTunicPotionSeed: Long = 1
  def getDungeonsMapped: Int = 0
  def getCurrentNormalizedWorldName: String = "world"
}
