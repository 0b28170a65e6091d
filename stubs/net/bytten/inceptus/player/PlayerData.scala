/* Stand-in for the engine's saved player data. */
package net.bytten.inceptus.player

import scala.collection.mutable
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.item.TunicPotionDescription
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.util.IdUtils

class PlayerData(engine: GameEngine) {
  private var coins = 0
  private val inventory = new Inventory(engine)
  private val journal = new Journal(engine)
  private val knownDescriptions = mutable.LinkedHashSet[TunicPotionDescription]()
  private val collectibles = new Collectibles(engine)
  private val libraryBooks = new LibraryBooks(inventory)
  private var heartContainers = 3
  private var savePointScene: String = null
  private var savePointPos: Vec2D = null
  private val visited = mutable.Set[String]()
  private val lastScenePerMap = new java.util.HashMap[String, String]()

  def getCoins(): Int = coins
  /** What the purse holds at most. */
  def getMaxCoins: Int = 999
  private lazy val investments = new Investments
  private var investing = false
  def getInvestments: Investments = { investing = true; investments }
  def setCoins(c: Int): Unit = if (c != coins) { coins = c; engine.print("coins", String.valueOf(c)) }
  def getInventory: Inventory = inventory
  def getJournal: Journal = journal
  /** The tunic/potion descriptions whose effect the player knows. */
  def getKnownDescriptions: collection.Set[TunicPotionDescription] = knownDescriptions
  def addKnownDescription(d: TunicPotionDescription): Unit = knownDescriptions += d
  def getCollectibles: Collectibles = collectibles
  def getHeartContainers: Int = heartContainers
  def setHeartContainers(n: Int): Unit = { heartContainers = n; engine.print("heartContainers", String.valueOf(n)) }
  /** The quest flags are cleared. */
  def resetFlags(): Unit = engine.getWorld.getPersist(Persist.Kind.QUEST).resetFlags()
  /** The stand-in keeps no map-screen data, so there is nothing to clear. */
  def clearMappingData(): Unit = {}
  def getOriginalNormalizedWorldName: String = "world"
  // Story state: the shadow player unlocked, the forced glitch.
  private var multiplayerUnlocked = false
  def isMultiplayerUnlocked: Boolean = multiplayerUnlocked
  def setMultiplayerUnlocked(b: Boolean): Unit = { multiplayerUnlocked = b; engine.print("multiplayer", "unlocked=" + b) }
  private var forceGlitch = false
  def setForceGlitch(b: Boolean): Unit = forceGlitch = b
  private var currentMappedScene: String = null
  def setCurrentMappedScene(id: String): Unit = currentMappedScene = id
  /** Records that the player entered the scene. */
  def visit(sceneId: String): Unit = {
    visited += sceneId
    if (sceneId.startsWith("scene:")) lastScenePerMap.put(IdUtils.parentMapId(sceneId), sceneId)
  }
  def isVisited(sceneId: String): Boolean = visited(sceneId)
  def getLastScenePerMap: java.util.Map[String, String] = lastScenePerMap
  def setSavePointScene(id: String): Unit = savePointScene = id
  def setSavePointPos(pos: Vec2D): Unit = savePointPos = pos

  /** Per player index: dead players leave a corpse until revived. */
  private var dead = Set[Int]()
  def isDead(index: Int): Boolean = dead(index)
  private var deaths = 0
  /** How many times a player has died. */
  def getDeaths: Int = deaths
  def setDead(index: Int, d: Boolean): Unit = {
    if (d && !dead(index)) deaths += 1
    dead = if (d) dead + index else dead - index
    engine.print(if (d) "dead" else "revived", "player" + index)
    if (d) engine.getLocalPlayer.gameOver()
  }
  /** Hearts of the players who have no mob in the scene (the dead and revived). */
  private var storedHearts = Map[Int, Double]()
  def setHearts(index: Int, h: Double): Unit = storedHearts += index -> h
  def getHearts(index: Int): Double = storedHearts.getOrElse(index, 0.0)
  /** How many of the dungeons the player has mapped. */
  var dungeonsMapped = 0
  def getDungeonsMapped: Int = dungeonsMapped
  /** Heart containers lost to deaths and not yet healed. */
  var bleedingHeartContainers = 0
  def getPlayerColor(): net.bytten.inceptus.view.Pindxed = new net.bytten.inceptus.view.Pindxed(0, 0x115, 0x200, 0x555)
  private var archangelMurders = 0
  def getArchangelMurders: Int = archangelMurders
  def setArchangelMurders(n: Int): Unit = { archangelMurders = n; engine.print("murders", String.valueOf(n)) }

  private val usableWarps = scala.collection.mutable.LinkedHashMap[String, net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo]()
  private val looted = scala.collection.mutable.Map[String, Boolean]()
  private val droppedLoot = scala.collection.mutable.ArrayBuffer[(String, String)]()
  def getLibraryBooks: LibraryBooks = libraryBooks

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


  def describe: String = "coins=" + coins + " items=" +
    inventory.items.map { case (i, n) => if (n == 1) i.id else i.id + "x" + n }.mkString(",") +
    " quests=" + journal.describe + collectibles.describe +
    (if (usableWarps.isEmpty) "" else " warps=" + usableWarps.keys.mkString(","))
  /** The investments, once some script has used them; else null. */
  def describeInvestments: String = if (investing) investments.describe else null

  private val phoneContacts = scala.collection.mutable.LinkedHashMap[String, PhoneContact]()
  def hasPhoneContact(id: String): Boolean = phoneContacts.contains(id)
  def addPhoneContact(c: PhoneContact): Unit = phoneContacts(c.id) = c
  def getPhoneContacts: Seq[PhoneContact] = phoneContacts.values.toSeq
  /** The save's seed, and how much of the world's map is done. */
  def getName: String = System.getProperty("player.name", "player")
  def getTunicPotionSeed: Long = 1
  private val pets = new java.util.ArrayList[Pet]()
  def getPets(): java.util.List[Pet] = pets
  def addPet(p: Pet): Unit = pets.add(p)
  def removePet(p: Pet): Unit = pets.remove(p)
}
