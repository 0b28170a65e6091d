/*
 * Runs once per dungeon room on entry. It reads the room's settings from the script arguments
 * (level, symbol, key level and the equipment-key flag). It then yields a frame and waits to be on
 * top before awarding achievements. In story mode it also starts at most one story event: the
 * tutorial intro, Lance's death cutscene or the Tressa encounter. Cutscenes use continuations, so
 * sleep and waitUntil suspend across frames, and quest flags record progress between rooms.
 */
package scripts

import assets.Strings
import java.util.Random
import net.bytten.gameutil.{Direction, SerialClone, Vec2D}
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.{Mob, NPCMob, PickupMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}
import platform.PlatformAPI
import scripts.npcs.{SiblingTressa, Lance, DeadLance, QuestNPCDialogue}
import scripts.misc.{TressaQuest, TimedEvents}
import scripts.story.misc.{Story, NPCUtil}
import scala.collection.JavaConversions._
import scala.util.continuations._

class DungeonRoom
    extends AdvancedScript[Scene]
    with Story with QuestNPCDialogue with TimedEvents
    with NPCUtil with TressaQuest {

  /**
   * Known negative symbol codes get names here; any other code falls through to "key"+code in
   * symbolName, so 3 becomes "key3".
   */
  val symbolNames = Map[Int,String](
    -13 -> "hidden_cave",
    -12 -> "alt_exit",
    -11 -> "item_map",
    -10 -> "sokoban_puzzle",
    -9 -> "lock_hidden",
    -8 -> "item_hidden_equip",
    -7 -> "item_bonus_equip",
    -6 -> "switch",
    -5 -> "switch_off",
    -4 -> "switch_on",
    -3 -> "boss",
    -2 -> "goal",
    -1 -> "start"
  )

  def level = arg[Int](0)
  /**
   * Argument 1 may be null; symbol is then None, so symbolName is None and every Some("...")
   * comparison below is false.
   */
  def symbol = if (arg[Any](1) == null) None else Some(arg[Int](1))
  def symbolName = symbol.map(s => symbolNames.getOrElse(s, "key"+s))
  def roomKeyLevel = arg[Int](2)
  def equipmentKeyRoom = arg[java.lang.Boolean](3)
  def minibossRoom = equipmentKeyRoom
  def bossRoom = symbolName == Some("boss")

  /**
   * Both waits run before any check, so no achievement or event fires until the script has yielded
   * a frame and is on top.
   */
  override def run(): Unit @cpsParam[Unit,Unit] = {
    nextFrame
    waitUntilTop

    if (isStoryMode) {
      // Example: entering the start room of level 2 with only 1 element obtained awards this.
      if (symbolName == Some("start") && elementsObtained < level)
        PlatformAPI.setAchievement("seqbreak1")
      // While Lance is alive, reaching the start of any level above 0 or a boss room awards the
      // same achievement.
      if (!lanceDied) {
        if (symbolName == Some("start") && level>0)
          PlatformAPI.setAchievement("seqbreak4")
        else if (symbolName == Some("boss"))
          PlatformAPI.setAchievement("seqbreak4")
      }

      runStoryEvents
    } else cpsPass

    // Runs in story and non-story mode alike; any non-null board id counts.
    if (getEngine.getConfig.getBoardId != null) {
      if (symbolName == Some("start"))
        PlatformAPI.setAchievement("challenge_any")
    }
  }

  def runStoryEvents(): Unit @cpsParam[Unit,Unit] = {
    // The branches are tried in order and only the first match runs; the hadTutorialIntroText flag
    // keeps the intro from playing twice.
    if (level==0 && symbolName == Some("start") && lanceFollowing &&
      !questFlag("hadTutorialIntroText"))
    {
      lanceTutorialStart()
    }
    else if (level == 0 && minibossRoom && lanceFollowing) {
      killLance()
    } else if (isStage6 && symbolName == Some("start")) {
      encounterTressa()
    }
  }

  def lennaDialogue() =
    dialogue("/dialogue/lenna.json")

  def lanceDialogue() =
    dialogue("/dialogue/lance.json")

  def lanceTutorialStart(): Unit @cpsParam[Unit,Unit] = {
    sleep(1000)

    val lennaD = lennaDialogue()
    val lanceD = lanceDialogue()
    lennaD.sayRef("story/dungeon0:tutorialIntro/lenna0")
    lennaD.sayRef("story/dungeon0:tutorialIntro/lenna1")
    lanceD.sayRef("story/dungeon0:tutorialIntro/lance0")

    setQuestFlag("hadTutorialIntroText", true)
  }

  /**
   * Returns the same mob it removed by id, so callers can hold it and add it back later.
   */
  def detachMob(mob: Mob): Mob = {
    getScene.removeMob(mob.id)
    mob
  }

  def detachMonsters() = {
    getScene.getMobs.toList
      .filter(m => m.getAlignment() == Mob.Alignment.EVIL)
      .map(m => detachMob(m))
  }

  /**
   * The cast is needed because killLance reads each pickup's item when restoring them.
   */
  def detachPickups() = getScene.getMobs.toList filter {
    _.isInstanceOf[PickupMob]
  } map {
    m => detachMob(m).asInstanceOf[PickupMob]
  }

  /**
   * True once at least one mob is grounded; an empty list gives false.
   */
  def anyGrounded(mobs: List[Mob]) =
    mobs.foldLeft(false)((b,m) => b || m.isGrounded())

  def killLance(): Unit @cpsParam[Unit,Unit] = {
    // Monsters and pickups are cleared before the cutscene; the pickups are kept to be restored
    // after it.
    detachMonsters()
    val pickups = detachPickups()
    sleep(1000)
    waitUntil(findMob("lance").isDefined)
    val lance = findMob("lance").get.asInstanceOf[NPCMob]
    val lennaD = lennaDialogue()

    // Both mobs must be standing, at least 1.5 apart, before Lenna speaks.
    waitUntil(getPlayerMob.isGrounded && lance.isGrounded() &&
      getPlayerMob.getPosition.distanceTo(lance.getPosition) >= 1.5)

    lennaD.sayRef("story/dungeon0:tutorial/lenna/0")

    val prizeTile = findBlock("floor_1")
    if (prizeTile.isDefined) {
      lance.sendMessage(Lance.Halt)
      // Adding 0.5 on each axis targets the centre of the floor_1 tile rather than its corner.
      walkTo(lance, new Vec2D(prizeTile.get).add(0.5,0.5))
    } else cpsPass

    turnPlayerToFace(lance.getPosition)
    turnMobToFace(lance, getPlayerMob.getPosition)
    sleep(100)
    lennaD.sayRef("story/dungeon0:tutorial/lenna/1")
    lennaD.sayRef("story/dungeon0:tutorial/lenna/2")

    val actions = getPlayerMob.getActions
    // First waits for any of the three sword swings, then for the player's state to leave 1.
    waitUntil(actions.has("sword_swing") || actions.has("katana_swing") ||
      actions.has("tungsten_swing"))
    waitUntil(getPlayerMob.getState != 1)

    withPlayerFrozen
    {
      sleep(250)
      lance.setDirectionFacing(Direction.S)
      // For 750 ms Lance faces south holding the starting sword on sheet row 2, then returns to
      // row 0 empty-handed.
      lance.setHolding(ItemRegistry.generate(startingSword))
      lance.getSpriter.setSheetRow(2)
      sleep(750)
      lance.setHolding(null)
      turnMobToFace(lance, getPlayerMob.getPosition)
      lance.getSpriter.setSheetRow(0)
      sleep(100)
      lennaD.sayRef("story/dungeon0:tutorial/lenna/3")

      // Spawn copies of the map's monsters above Lance
      val monsters = for (mapMob <- getScene(Persist.Kind.MAP).getMobs.toList
          if mapMob.getAlignment == Mob.Alignment.EVIL) yield {
        val mob = SerialClone.clone(mapMob)
        mob.setPosition(lance.getPosition)
        // Z lands between height minus 5 and height, so each clone starts near the top and drops.
        mob.setZ(getScene.getHeight - Math.random * 5)
        getScene.addMob(mob)
        mob match {
          case npc: NPCMob =>
            npc.getScript.startScript(getWorld, getScene, getPlayerMob)
          case _ =>
        }
        mob
      }

      // Put back every pickup except the steel sword, which is removed
      var sword: PickupMob = null
      for (pickup <- pickups) {
        // Matching is by item id; every other pickup goes back into the scene.
        if (pickup.getItem.id == "STEEL_SWORD")
          sword = pickup
        else
          getScene.addMob(pickup)
      }
      assert(sword != null)
      // The sword is removed from the QUEST scene, so it does not come back with the other
      // pickups.
      getScene(Persist.Kind.QUEST).removeMob(sword.id)

      // Keep the monsters at Lance's position until one of them lands
      while (!anyGrounded(monsters)) {
        // Clones are pinned to Lance's position every frame until one lands, so they come down on
        // him.
        monsters foreach { _.setPosition(lance.getPosition) }
        nextFrame
      }

      // Turn Lance into a dead Lance
      val deadLance = new NPCMob(getScene.makeMobId(), lance)
      deadLance.setScript(new ScriptHook(deadLance, classOf[DeadLance]))
      burst(lance)
      getScene.removeMob(lance.id)
      getScene(Persist.Kind.QUEST).addMob(deadLance)
      deadLance.getOnSceneLoad.startScript(getWorld, getScene, null)

      setQuestFlag("lanceFollowing", false)
      getQuest("tutorial").complete()
    }
  }

  def encounterTressa(): Unit @cpsParam[Unit,Unit] = {
    val tressa = new NPCMob(getScene.makeMobId())
    tressa.setScript(new ScriptHook(tressa, classOf[SiblingTressa]))
    // Only exit positions with y at most height minus 1 are accepted.
    val pos = chooseOutsideExitPos(getScene, new Random(), p => p.y <= getScene.getHeight-1)
    tressa.setPosition(pos)
    // Tressa moves at twice her base speed so the walk to the player is short.
    tressa.setBaseSpeed(tressa.getBaseSpeed*2)
    getScene.addMob(tressa)
    val tressaD = dialogue()
    withPlayerFrozen
    {
      waitUntilTop()
      sleep(500)
      walkToWithin(tressa, getPlayerMob.getPosition, 2)
      turnMobToFace(tressa, getPlayerMob.getPosition)
      turnPlayerToFace(tressa.getPosition)
      sleep(500)
      tressaD.sayRef("encounters/siblings:tressaDungeon/intro")
      givePlayer(ItemRegistry.generate("PATENT"))
      findTressa.complete()
      tressaD.sayRef("encounters/siblings:tressaDungeon/comeWith")
    }
    // The choice is asked after the player is unfrozen: yes teleports, no fades out, removes
    // Tressa and fades back in.
    val comeWith = confirm(Strings.get(
      "encounters/siblings:tressaDungeon/comeWithConfirm"))
    if (comeWith) {
      teleport("scene:*-overworld-east:statuseffectstore-exit")
    } else {
      withPlayerFrozen
      {
        fadeOutBlocking(500)
        getScene.removeMob(tressa.id)
        fadeInBlocking(500)
      }
    }
  }

}
