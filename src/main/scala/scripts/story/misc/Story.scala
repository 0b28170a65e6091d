/*
 * A mixin for AdvancedScript that answers story-progress questions from the inventory, quest flags
 * and script vars, and reads per-dungeon data from world blueprints. Dungeon lookups build
 * "map:<world>-dungeon<level>" ids from the current normalized world name. getDungeonParams
 * decodes the stored blueprint into Params, and the key, prize and boss are read from it.
 * getDungeonPosInfo finds a dungeon's overworld exit scene through any redirects.
 */
package scripts.story.misc

import java.util

import net.bytten.inceptus.generator.dungeon.DungeonNameGenerator
import net.bytten.inceptus.generator.mapgen.DungeonMapGenerator.Params
import net.bytten.inceptus.model.RedirectScene
import net.bytten.inceptus.persist.{WorldPersist, Persist}
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.util.IdUtils
import net.bytten.json.JSON
import net.bytten.inceptus.item.GameItem

trait Story {
  // The self-type lets these members call getInventory, questFlag and the var accessors, and
  // limits mixing this trait to AdvancedScript subclasses.
  self: AdvancedScript[_] =>

  val NumDungeons = 8
  val NumPowers = 4

  /**
   * Story mode means no board id is configured.
   */
  def isStoryMode = getEngine.getConfig.getBoardId == null
  def isPunMode = getEngine.getConfig.isExtraPuns

  /**
   * Scans levels 7 down to 0 and returns one more than the highest level whose equipment key is
   * held. For example, holding only the level-2 key gives 3, and holding none gives 0. Each probe
   * decodes a blueprint.
   */
  def chapter = (NumDungeons-1 to 0 by -1).find(i => {
    val key = getEquipmentKey(i)
    getInventory.containsMatching(key)
  }).map(_+1).getOrElse(0)

  /**
   * Counts the held items ELEMENT0 through ELEMENT7, in any combination.
   */
  def elementsObtained = (0 until NumDungeons).count(i => {
    getInventory.contains("ELEMENT"+i)
  })

  def hasFortitude = getInventory.contains("POWER0")
  def hasTelephone = getInventory.contains("TELEPHONE")

  def hasCompassion = getInventory.contains("POWER1")

  def hasWealth = getInventory.contains("POWER2")

  def hasTruth = getInventory.contains("POWER3")

  /**
   * Holding the telephone opens the library even when the flag is unset.
   */
  def libraryOpen = questFlag("libraryOpen") || hasTelephone
  def firstDungeonOpen = questFlag("firstDungeonOpen")

  def isLaboratoryGateOpen = questFlag("laboratoryGateOpen")
  def palaceOpen = questFlag("palaceOpen")

  def studentsMissing = questFlag("studentsMissing")
  def lanceFollowing = questFlag("lanceFollowing")
  /**
   * Derived only from holding the telephone, not from a quest flag.
   */
  def lanceDied = hasTelephone
  def metAyala = questFlag("metAyala")

  def paigeHelping = questFlag("paigeHelping")
  def paigeSaidMaxwellDialogue = questFlag("paigeSaidMaxwellDialogue")

  /**
   * True only once all eight elements are held.
   */
  def delvinIdentified = elementsObtained >= NumDungeons
  def princeDead = questFlag("princeDead")
  def chairmanDead = questFlag("chairmanDead")
  def spokeToGlitchHusband = questFlag("spokeToGlitchHusband")
  def skeletonMonarchsDefeated = questFlag("skeletonMonarchsDefeated")
  def calledTombs = questFlag("calledTombs")
  def metTravellingMerchant = questFlag("metTravellingMerchant")
  def elderSaved = questFlag("elderSaved")
  def lanceSaved = questFlag("lanceSaved")
  def delvinSpared = questFlag("delvinSpared")
  def chairmanSpared = questFlag("chairmanSpared")

  def lanceNameClash = getPlayerData.getName.toLowerCase == "lance"

  /**
   * Falls back to STEEL_SWORD when the var is unset.
   */
  def startingSword = getVar("startingSword").map(_.asString()).getOrElse("STEEL_SWORD")

  def performedTrade(tradeNum: Int) =
    questFlag("performedTrade"+tradeNum)
  def setPerformedTrade(tradeNum: Int): Unit =
    setQuestFlag("performedTrade"+tradeNum, value = true)

  def slotMachinesIntroduced = questFlag("slotMachinesIntroduced")

  def goldilocksProgress =
    getVar("goldilocksProgress").map(_.asInt()).getOrElse(0)
  def goldilocksCaught = getQuest("goldilocks").isComplete
  def werebunsEnabled =
    getVar("werebunsEnabled").map(_.asBoolean()).getOrElse(false)

  /**
   * Both branches store the progress. Values above 2 also turn on werebunsEnabled, and lower
   * values leave that var as it was.
   */
  def setGoldilocksProgress(progress: Int): Unit =
    if (progress > 2) {
      setVar("werebunsEnabled", Some(new JSON(true)))
      setVar("goldilocksProgress", Some(new JSON(Integer.valueOf(progress))))
    } else {
      setVar("goldilocksProgress", Some(new JSON(Integer.valueOf(progress))))
    }

  /**
   * A dungeon counts as visited if either its default scene or its roof-entrance scene has been
   * visited.
   */
  def hasVisitedDungeon(levelNum: Int): Boolean = {
    val cnwn = getPlayerData.getCurrentNormalizedWorldName
    val dungeonMap = "map:"+cnwn+"-dungeon"+levelNum
    getPlayerData.isVisited(IdUtils.childSceneId(dungeonMap, "default")) ||
      getPlayerData.isVisited(IdUtils.childSceneId(dungeonMap, "roof-entrance"))
  }

  def getDungeonParams(level: Int): Params = {
    val wp = getWorld.getPersist(Persist.Kind.WORLD).asInstanceOf[WorldPersist]
    var cnwn = getPlayerData.getCurrentNormalizedWorldName

    if (cnwn == null) {
      assert(false)
      null
    }
    else {
      // The blueprint is kept as a world-persist var keyed "blueprint:map:<world>-dungeon<level>".
      val blue = wp.getVar("blueprint:map:"+cnwn+"-dungeon"+level).getValue
      val params = new Params
      params.fromJSON(blue)
      params
    }
  }

  def getDungeonName(level: Int) = {
    val cnwn = getPlayerData.getCurrentNormalizedWorldName
    val mapId = "map:"+cnwn+"-dungeon"+level
    // The seed comes from a separate "blueprint-seed:" script var. Option.get throws if that var
    // is unset.
    val seed = getVar("blueprint-seed:"+mapId).get.asLong
    new DungeonNameGenerator(new util.Random(seed),
      getDungeonParams(level).theme.id).generate
  }

  def getEquipmentKey(level: Int): GameItem =
    getDungeonParams(level).equipmentKey

  def getDungeonArtifact(level: Int): GameItem =
    getDungeonParams(level).prize

  def getBoss(level: Int) =
    getDungeonParams(level).bossId

  /* Where the player should go to enter the given dungeon */
  def getDungeonPosInfo(level: Int): DungeonPosInfo = {
    // Levels 0-3 exit on the west island and 4-7 on the east. Level 5, for example, gives
    // "scene:<world>-overworld-east:dungeon5-exit".
    val island = if (level < 4) "west" else "east"

    var dungeonExitId = level match {
      case 3 => "guildbank-exit"
      case 7 => "laboratory-exit"
      case _ => "dungeon"+level+"-exit"
    }

    var exitId = "scene:" + getPlayerData.getCurrentNormalizedWorldName +
      "-overworld-"+island+":"+dungeonExitId

    val wp = getWorld.getPersist(Persist.Kind.WORLD)
    var exitScene = wp.getScene(exitId)
    // Follows redirect chains to the final scene. A null from getScene is not a RedirectScene, so
    // the loop stops and null is returned below.
    while (exitScene.isInstanceOf[RedirectScene])
      exitScene = wp.getScene(exitScene.getRedirect)

    if (exitScene == null)
      null
    else
      new DungeonPosInfo(exitScene.id, exitScene.getPrimaryBiomeId)
  }
}
