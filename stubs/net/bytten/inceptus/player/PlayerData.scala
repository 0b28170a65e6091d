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

  private val libraryBooks = new LibraryBooks(inventory)
  private val usableWarps = scala.collection.mutable.LinkedHashMap[String, net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo]()
  private val looted = scala.collection.mutable.Map[String, Boolean]()
  private val droppedLoot = scala.collection.mutable.ArrayBuffer[(String, String)]()
  private val phoneContacts = scala.collection.mutable.LinkedHashSet[String]()
  def getLibraryBooks: LibraryBooks = libraryBooks
  def getName: String = "Player"

  def getCurrentWorldName: String = engine.getWorld.name
  def getCurrentNormalizedWorldName(): String = engine.getWorld.normalizedName
  def getCurrentMapId(): String = net.bytten.inceptus.util.IdUtils.parentMapId(engine.getWorld.getScene.id)

  /** Warps the player can use later (the map screen), one per scene. */
  def addUsableWarp(mapId: String, sceneId: String, warp: net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo): Unit =
    usableWarps(sceneId) = warp
  def getUsableWarps: collection.Map[String, net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo] = usableWarps

  /** Whether a scene still has important loot in it, and the loot dropped in each scene. */
  def setLooted(sceneId: String): Unit = looted(sceneId) = true
  def setUnlooted(sceneId: String): Unit = looted(sceneId) = false
  def isLooted(sceneId: String): Boolean = looted.getOrElse(sceneId, false)
  def addDroppedLoot(itemId: String, sceneId: String): Unit = droppedLoot += itemId -> sceneId

  def hasPhoneContact(id: String): Boolean = phoneContacts(id)
  def addPhoneContact(id: String): Unit = phoneContacts += id

  def describe: String = "coins=" + coins + " items=" +
    inventory.items.map { case (i, n) => if (n == 1) i.id else i.id + "x" + n }.mkString(",") +
    " quests=" + journal.describe +
    (if (usableWarps.isEmpty) "" else " warps=" + usableWarps.keys.mkString(","))
}
