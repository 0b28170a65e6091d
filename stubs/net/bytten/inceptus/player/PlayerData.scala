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
  private val inventory = new Inventory
  private val journal = new Journal(engine)
  private val knownDescriptions = mutable.LinkedHashSet[TunicPotionDescription]()
  private val collectibles = new Collectibles(engine)
  private val libraryBooks = new LibraryBooks
  private var heartContainers = 3
  private var savePointScene: String = null
  private var savePointPos: Vec2D = null
  private val visited = mutable.Set[String]()
  private val lastScenePerMap = new java.util.HashMap[String, String]()

  def getCoins(): Int = coins
  def setCoins(c: Int): Unit = if (c != coins) { coins = c; engine.print("coins", String.valueOf(c)) }
  def getInventory: Inventory = inventory
  def getJournal: Journal = journal
  /** The tunic/potion descriptions whose effect the player knows. */
  def getKnownDescriptions: collection.Set[TunicPotionDescription] = knownDescriptions
  def addKnownDescription(d: TunicPotionDescription): Unit = knownDescriptions += d
  def getCollectibles: Collectibles = collectibles
  def getLibraryBooks: LibraryBooks = libraryBooks
  def getHeartContainers: Int = heartContainers
  def setHeartContainers(n: Int): Unit = { heartContainers = n; engine.print("heartContainers", String.valueOf(n)) }
  /** The quest flags are cleared. */
  def resetFlags(): Unit = engine.getWorld.getPersist(Persist.Kind.QUEST).resetFlags()
  /** The stand-in keeps no map-screen data, so there is nothing to clear. */
  def clearMappingData(): Unit = {}
  def getOriginalNormalizedWorldName: String = "world"
  def getCurrentNormalizedWorldName: String = "world"
  def getName: String = "player"
  // Story state: the archangels (bosses) killed, the shadow player unlocked, the forced glitch.
  var archangelMurders = 0
  def getArchangelMurders: Int = archangelMurders
  private var multiplayerUnlocked = false
  def isMultiplayerUnlocked: Boolean = multiplayerUnlocked
  def setMultiplayerUnlocked(b: Boolean): Unit = { multiplayerUnlocked = b; engine.print("multiplayer", "unlocked=" + b) }
  private var forceGlitch = false
  def setForceGlitch(b: Boolean): Unit = forceGlitch = b
  /** The dungeons whose map the player has: none in the stand-in. */
  def getDungeonsMapped: Int = 0
  private var currentMappedScene: String = null
  def setCurrentMappedScene(id: String): Unit = currentMappedScene = id
  /** The seed of the world's tunic/potion shuffle, also used for the glitch maps. */
  def getTunicPotionSeed: Long = 0L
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
    " quests=" + journal.describe + collectibles.describe
}
