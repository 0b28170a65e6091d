/*
 * Spawns and scripts randomly generated townsfolk. The companion object's helpers pick colours,
 * doors and floor tiles, then create an NPCMob whose ScriptHook names RandomTownNPC and passes a
 * behaviour string. When the script starts, initNPC uses the mob's deterministic random to choose
 * a glitch, bear or human look and an interaction kind, and stores them as TownNPCData on the mob.
 * behavior() then registers movement for the chosen mode and handlers for a run-away message and
 * for player interaction. interact() acts on the stored kind: it speaks dialogue, gives loot on
 * the first visit, or opens a tunic or potion shop.
 */
package scripts.npcs

import java.util.Random

import assets.Strings
import net.bytten.gameutil.Direction
import net.bytten.gameutil.RandUtil
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.TunicPotion
import net.bytten.inceptus.item.TunicsAndPotions
import net.bytten.inceptus.logic.mob.effect.SpeedEffect
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.BloodstainMob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.NPCMob.INPCScriptData
import net.bytten.inceptus.model.mob.effect.ActiveEffect
import net.bytten.inceptus.scripting.NPCEvent._
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.view.AbstractPalette
import net.bytten.inceptus.view.Pindxed
import net.bytten.json.JSON
import scripts.misc.LootSystem
import scripts.story.misc._

import RandUtil._

import TunicsAndPotions._

import scala.collection.JavaConversions._
import scala.util.continuations._

object RandomTownNPC extends NPCUtil {

  /**
   * Behaviour strings are passed as script argument 0 and compared in initNPC and behavior.
   */
  val BEHAVIOR_WALKTHROUGH = "walkthrough"
  val BEHAVIOR_STOPPED     = "stopped"
  val BEHAVIOR_RUNTHROUGH  = "runthrough"
  val BEHAVIOR_APPROACH    = "approach"

  val HAIR_COLORS = Array[Integer](0x200,0x210,0x440,0x500,0x100,0x550,0x45)
  val SHIRT_COLORS = Array[Integer](0x155,0x151,0x511,0x115,0x441,0x144,0x414)
  val SKIN_COLORS = Array[Integer](0x555,0x555,0x555,0x554,0x200,0x411,0x511)
  val BASE_FUR_COLORS = Array[Integer](0x210,0x321,0x100,0x210,0x444)

  /**
   * Hair colours are filtered to those whose estimated brightness does not exceed the chosen skin
   * colour's.
   */
  def randomHumanColors(r: Random) = {
    val skinColor = uniformChoice(r, SKIN_COLORS)
    val skinBrightness = AbstractPalette.estimateBrightness(skinColor)
    new Pindxed(
        0,
        uniformChoice(r, SHIRT_COLORS),
        uniformChoice(r, HAIR_COLORS filter (
            x => AbstractPalette.estimateBrightness(x) <= skinBrightness)),
        skinColor)
  }

  def baseRandomBearColors(r: Random) = {
    val baseFur = uniformChoice(r, BASE_FUR_COLORS)
    new Pindxed(0, baseFur, Pindxed.lighten(baseFur),
        uniformChoice(r, SHIRT_COLORS))
  }

  /**
   * Returns null when the scene has no mapping links, so callers must null-check the result.
   */
  def getTownInfo(sc: Scene) = {
    val links = sc.getMappingLinks
    if (links == null) null
    else links.getTownInfo
  }

  /**
   * Prefers the town's doors when the town info has any; otherwise picks among the scene's exits.
   */
  def randomDoor(r: Random, sc: Scene) = {
    var townInfo = getTownInfo(sc)
    if (townInfo != null && townInfo.townDoors.size > 0)
      uniformChoice(r, townInfo.townDoors)
    else
      uniformChoice(r, sceneExits(sc).toArray)
  }

  /**
   * Scans only tiles at least two from every edge and returns a tile centre, e.g. floor tile (3,4)
   * gives (3.5,4.5). Returns null when no such tile is floor.
   */
  def randomFloor(r: Random, scene: Scene) = {
    var floor = new java.util.ArrayList[Vec2D]
    for (x <- 2 until scene.getWidth-2; y <- 2 until scene.getHeight-2) {
      if (scene.getBlock(x,y).isFloor)
        floor.add(new Vec2D(x+0.5, y+0.5))
    }
    if (floor.size > 0)
      uniformChoice(r, floor)
    else null
  }

  def createRandomNPC(r: Random, sc: Scene, behavior: String) {
    val door = randomDoor(r, sc)
    // A null door means there is nowhere to spawn, so no mob is added.
    if (door == null) return

    val pos = outside(door, sc)

    val npc = new NPCMob(sc.makeMobId)
    npc.setTags(List("random"))
    npc.setScript(
        new ScriptHook(npc, classOf[RandomTownNPC], Array[Object](behavior)))
    npc.setPosition(pos)
    sc.addMob(npc)
  }

  /**
   * Adds a non-directional bear corpse on a random floor tile, using sheet row 5, plus a
   * bloodstain with one of four variants placed 0.25 further along y.
   */
  def createDeadBear(r: Random, sc: Scene) {
    val npc = new NPCMob(sc.makeMobId)
    val sprite = npc.getSpriter

    npc.setPosition(randomFloor(r, sc))
    npc.setDirectional(false)
    sprite.setSheetName("npcs/random-ursine")
    sprite.setSheetRow(5)
    sprite.setColors(baseRandomBearColors(r))
    sprite.setDirection(Direction.O)
    sc.addMob(npc)

    val blood = new BloodstainMob(sc.makeMobId, r.nextInt(4))
    blood.setPosition(npc.getPosition.add(0.0, 0.25))
    sc.addMob(blood)
  }

  /**
   * Serializable because instances are kept in the mob's script data.
   */
  sealed class InteractionKind extends java.io.Serializable
  case class DialogueInteraction(lines: String*) extends InteractionKind {
    /**
     * Builds the dialogue lines from a JSON array of strings.
     */
    def this(json: JSON) = this(json.asArray(JSON.cString): _*)
  }
  case object RandomLootInteraction extends InteractionKind
  case object PotionSellerInteraction extends InteractionKind
  case object TunicSellerInteraction extends InteractionKind

  /**
   * Keeps a seed rather than a Random, so each rand() call starts the same sequence and this NPC's
   * loot and shop stock repeat on every visit. interacted records whether any interaction has
   * happened.
   */
  class TownNPCData(val seed: Long, var interaction: InteractionKind,
      var interacted: Boolean) extends INPCScriptData {
    def rand() = new Random(seed)
  }

  sealed class TownNPCMessage
  case object RunAwayMessage
}

import RandomTownNPC._

class RandomTownNPC extends NPCScript with Shopping with Story with LootSystem {

  def behaviorMode = arg[String](0)
  // optional second script argument, run after each interaction
  def onAfterInteract = if (args.size > 1) arg[()=>Unit@cps[Unit]](1)
      else null

  def npcData = npc.getScriptData.asInstanceOf[TownNPCData]

  /**
   * Reads the glitchNPCs flag from the primary biome's config and defaults to false.
   */
  def glitched = getScene.getPrimaryBiome.config.getBoolean("glitchNPCs",false)

  override def initNPC() {
    val r = getDeterministicRandom
    // The glitch look takes priority. Otherwise nextDouble() <= 0.3 gives roughly a 30% chance of
    // a bear and the rest are humans.
    if (glitched) initGlitchNPC(r)
    else if (r.nextDouble() <= 0.3) initUrsineNPC(r)
    else initHumanNPC(r)
    // Stopped NPCs are moved to a random floor tile. Run-through and approaching NPCs get double
    // base speed.
    if (behaviorMode == BEHAVIOR_STOPPED) {
      setStoppedPosition(r)
    } else if (behaviorMode == BEHAVIOR_RUNTHROUGH || behaviorMode == BEHAVIOR_APPROACH) {
      npc.setBaseSpeed(npc.getSpeed * 2)
    }
  }

  def initUrsineNPC(r: Random) {
    sprite.setSheetName("npcs/random-ursine")
    sprite.setSheetRow(randomUrsineSheetRow(r))
    sprite.setColors(randomBearColors(r))
    npc.setScriptData(createNPCData(r, chooseUrsineInteractionKind(r)))
  }

  def randomUrsineSheetRow(r: Random) = {
    // Picks sheet row 0 or 1.
    r.nextInt(2)
  }

  def randomBearColors(r: Random): Pindxed = baseRandomBearColors(r)

  def setStoppedPosition(r: Random) {
    npc.setPosition(randomFloor(r))
  }

  def initHumanNPC(r: Random) {
    sprite.setSheetName("npcs/random")
    sprite.setSheetRow(r.nextInt(4))
    sprite.setColors(randomHumanColors(r))
    npc.setScriptData(createNPCData(r, chooseInteractionKind(r)))
  }

  def initGlitchNPC(r: Random) {
    npc.setAnimateRegardless(true)
    sprite.setSheetName("npcs/random-glitch")
    sprite.setSheetRow(r.nextInt(4))
    sprite.setColors(randomHumanColors(r))
    npc.setScriptData(createNPCData(r,
        new DialogueInteraction(
            Strings.randomSequence("encounters/glitchcity:randomDialogue",r):_*)))
  }

  def allowLoot = true

  def chooseUrsineInteractionKind(r: Random) =
    // nextInt(20) is drawn before allowLoot is checked, so the random sequence stays the same even
    // if allowLoot is overridden.
    if (r.nextInt(20) == 0 && allowLoot) RandomLootInteraction
    else new DialogueInteraction(
        Strings.randomSequence("encounters/town:dialogue/bear",r):_*)

  /**
   * A 1-in-30 chance of a loot giver. Failing that, a 1-in-15 draw makes a seller, split evenly
   * between tunics and potions. Otherwise the NPC speaks random human dialogue.
   */
  def chooseInteractionKind(r: Random) =
    if (r.nextInt(30) == 0 && allowLoot) RandomLootInteraction
    else if (r.nextInt(15) == 0) {
      if (r.nextBoolean) TunicSellerInteraction
      else PotionSellerInteraction
    } else new DialogueInteraction(
        Strings.randomSequence("encounters/town:dialogue/human",r):_*)

  def createNPCData(r: Random, interaction: InteractionKind) =
    // The seed is drawn after the appearance and interaction choices, so it too follows from the
    // deterministic random.
    new TownNPCData(r.nextLong, interaction, false)

  def killNPC() {
    getScene.removeMob(npc.id)
  }

  def getTownInfo() = RandomTownNPC.getTownInfo(getScene)

  def randomDoor(r: Random) = RandomTownNPC.randomDoor(r, getScene)
  def outside(pos: Vec2D) = RandomTownNPC.outside(pos, getScene)

  def randomFloor(r: Random) = RandomTownNPC.randomFloor(r, getScene)

  override def behavior() {

    // Unseeded, so movement differs each time, unlike the appearance, which is deterministic.
    val r = new Random

    if (behaviorMode == BEHAVIOR_APPROACH) {
      // Approach mode removes the NPC if there is no player. Otherwise it walks to within 1 of
      // where the player stood at that moment, turns the player toward the NPC, interacts, then
      // leaves.
      initially {
        if (getPlayerMob == null) killNPC() else {

          val targetPos = getPlayerMob.getPosition
          walkToWithin(
              () => targetPos,
              1)
          getPlayerMob.setDirectionFacing(npc.getPosition.subtract(getPlayerMob.getPosition).nearestCardinalDirection)
          interact()
          walkOff()
        }
      }
    }

    if (behaviorMode == BEHAVIOR_WALKTHROUGH) {
      passively {
        val targetPos = randomFloor(r)
        if (targetPos == null) killNPC()
        walkTo(() => targetPos)
        // Waits between 5000 and 9999 time units on the chosen tile before heading to a random
        // door.
        val sleepTime = r.nextInt(5000) + 5000
        sleep(sleepTime)
        val door = outside(randomDoor(r))
        walkTo(() => door)
        walkOff()
      }
    }
    if (behaviorMode == BEHAVIOR_RUNTHROUGH) {
      passively {
        val targetPos = randomFloor(r)
        if (targetPos == null) killNPC()
        leapTo(() => targetPos)
        leapOff()
      }
    }

    when {
      // Adds a speed effect before leaving so the NPC runs off faster.
      case Message(RunAwayMessage) => {
        npc.getEffects.add(new ActiveEffect(SpeedEffect, false, null))
        walkOff()
      }
    }

    when {
      case e: Interact => interact()
    }
  }

  /**
   * Faces the player, then acts on the stored interaction kind. Afterwards it marks the NPC as
   * interacted and runs the optional after-interaction callback.
   */
  def interact() = {
    val d = dialogue
    turnToFace(getPlayerMob(true).getPosition)
    val kind = npcData.interaction
    val _ = kind match {
      case DialogueInteraction(lines @ _*) =>
        cpsIterable(lines).cforeach(line => d.say(line))
      case RandomLootInteraction =>
        // Only the first interaction gives loot; later ones speak the old-giver line. The loot
        // comes from the seeded rand and is recorded against the scene's id before being given.
        if (npcData.interacted)
          d.sayRef("encounters/town:itemGiver/old")
        else {
          d.sayRef("encounters/town:itemGiver/new")
          val loot = randomLoot(npcData.rand,"randomTownNPC")
          getPlayerData.addDroppedLoot(loot.id, getScene.id)
          givePlayer(loot)
        }
      case PotionSellerInteraction =>
        d.sayRef("encounters/town:potionSeller/dialogue")
        // Potions sell for 30 each and tunics for 500.
        tpSeller("ui/shops:potion", npcData.rand, getAvailablePotions(getPlayerData),
            (potion: TunicPotion) => new BuyablePotion(
                potion,
                30,
                Strings.get("encounters/town:potionSeller/potionDescription")))
      case TunicSellerInteraction =>
        d.sayRef("encounters/town:tunicSeller/dialogue")
        tpSeller("ui/shops:tunic", npcData.rand, getAvailableTunics(getPlayerData),
            (tunic: TunicPotion) => new BuyableTunic(
                tunic,
                500,
                Strings.get("encounters/town:tunicSeller/tunicDescription")))
    }
    // Set after every kind of interaction, not only loot.
    npcData.interacted = true
    // cpsPass makes the no-callback branch a continuation-passing value, matching the callback
    // branch's type.
    if (onAfterInteract == null) cpsPass
    else onAfterInteract()
  }

  /**
   * Draws four items with replacement from the seeded rand, so duplicates can appear and the same
   * NPC offers the same draws each visit for the same list. Items not currently available are
   * dropped before the shop opens.
   */
  def tpSeller(titleKey: String, r: Random, tps: java.util.List[TunicPotion],
      buyableFactory: TunicPotion => ShopBuyable): Unit @cps[Unit] = {
    var available: List[ShopBuyable] = List()
    for (i <- 0 until 4) {
      available = buyableFactory(uniformChoice(r, tps)) :: available
    }
    shop(Strings.get(titleKey), available filter (_.available))
  }
}
