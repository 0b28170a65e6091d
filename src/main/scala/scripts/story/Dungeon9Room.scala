/*
 * Plays a dungeon room's story scene, chosen by the script's first integer argument, and most
 * scenes are guarded by quest flags so they play once. The scenes are written with delimited
 * continuations: nextFrame, sleep, waitUntilTop and the dialogue calls suspend the script across
 * frames while withPlayerFrozen or withWorldFrozen holds the player or world still. The fridge
 * scene replaces the scythe mob with a tagged fridge NPC, links each cardinal exit back to this
 * scene and sets a load hook. On reload, FridgeScenePart2 clears those links, swaps the fridge
 * sprite sheet and starts the boss battle script.
 */
package scripts.story

import net.bytten.gameutil.{Vec2D, Direction}
import net.bytten.inceptus.model.mob.{PetMob, ParticleEffectMob, NPCMob, Mob}
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.Scene.PaletteKind
import net.bytten.inceptus.scripting.{AdvancedScript, ScriptHook}
import scripts.boss.FridgeBattlePart1
import scripts.story.misc.Story
import scala.util.continuations._
import Direction._
import Mob.Alignment._

import net.bytten.inceptus.view.ITweakable.AnimKind

class Dungeon9Room extends AdvancedScript[Scene] with Story {
  /**
   * Room numbers without a case below, such as 2 or 6, make run return without doing anything.
   */
  def roomNum: Int = arg[Int](0)

  def run(): Unit @cps[Unit] = {
    roomNum match {
      case 1 => entranceScene()
      case 3 => skeletonScene()
      case 4 => familyScene()
      case 5 => bonesScene()
      case 7 => schoolScene()
      case 8 => fridgeScene()
      case _ =>
    }
  }

  def entranceScene(): Unit @cps[Unit] = {
    nextFrame
    waitUntilTop
    val paige = findMob("paige")
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")

    withPlayerFrozen {
      if (questFlag("doneD9EntranceSmells")) {
        // cpsPass gives this branch the same @cps type as the other one, which the continuations
        // plugin needs for an if inside CPS code.
        cpsPass
      } else {
        lennaD.emoteSayRef("smiling",
                           "story/dungeon9:entrance/lenna_smells")
        setQuestFlag("doneD9EntranceSmells",true)
      }
      // This flag is set only inside this branch, so entering without Paige leaves her lines to
      // play on a later visit.
      if (paige.isDefined && !questFlag("doneD9EntrancePaige")) {
        paigeD.emoteSayRef("concerned",
                           "story/dungeon9:entrance/paige_whereYouLived")
        lennaD.sayRef("story/dungeon9:entrance/lenna_corridors")
        lennaD.emoteSayRef("sad",
                           "story/dungeon9:entrance/lenna_hungry")
        setQuestFlag("doneD9EntrancePaige",true)
      }
    }
  }

  def skeletonScene(): Unit @cps[Unit] = {
    if (questFlag("doneD9Skeletons")) {
      cpsPass
    } else {
      // first wait for enemies in this screen to be defeated
      while (getScene.getAlignedMobs(EVIL).size > 0)
        nextFrame

      val paige = findMob("paige")
      val lennaD = dialogue("/dialogue/lenna.json")
      val paigeD = dialogue("/dialogue/paige.json")

      if (paige.isDefined) {
        withPlayerFrozen {
          sleep(500)
          lennaD.emoteSayRef("concerned",
              "story/dungeon9:skeletons/lenna_tellYou")
          lennaD.emoteSayRef("smiling",
              "story/dungeon9:skeletons/lenna_closet")
          paigeD.emoteSayRef("laughing",
              "story/dungeon9:skeletons/paige_humerus")
          lennaD.emoteSayRef("blushing",
              "story/dungeon9:skeletons/lenna_seriously")
        }
      } else {
        cpsPass
      }
      // The flag is set whether or not Paige was present, so without her this scene is skipped for
      // good once the enemies are cleared.
      setQuestFlag("doneD9Skeletons",true)
    }
  }

  def familyScene(): Unit @cps[Unit] = {
    nextFrame
    val paige = findMob("paige")
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")

    // Unlike the skeleton scene, the flag is set only when Paige is present.
    if (!questFlag("doneD9Family") && paige.isDefined) {
      withWorldFrozen {
        paigeD.emoteSayRef("default", "story/dungeon9:family/paige_family")
        sleep(500)
        paigeD.emoteSayRef("concerned", "story/dungeon9:family/paige_friends")
        lennaD.emoteSayRef("downcast", "story/dungeon9:family/lenna_no")
      }
      setQuestFlag("doneD9Family",true)
    } else {
      cpsPass
    }
  }

  /**
   * Adds a 70-argument particle effect a quarter unit from pos along dir; for example pos (10, 5)
   * with a direction vector (1, 0) gives (10.25, 5). The mob is returned, though bonesScene
   * ignores it.
   */
  def cry(pos: Vec2D, dir: Direction): ParticleEffectMob = {
    val burst = new ParticleEffectMob(getScene.makeMobId(), 70)
    burst.setPosition(pos.add(dir.toVec2D.multiply(0.25)))
    getScene.addMob(burst)
    burst
  }

  def bonesScene(): Unit @cps[Unit] = {
    // Runs for as long as the script lives, adding one effect per second while a player mob exists
    // and its state is neither -1 nor 4.
    while (true) {
      sleep(1000)
      val pm = getPlayerMob(0)
      if (pm != null && pm.getState != -1 && pm.getState != 4)
        cry(pm.getPosition, pm.getDirectionFacing)
    }
  }

  def schoolScene(): Unit @cps[Unit] = {
    nextFrame
    val paige = findMob("paige")
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")

    if (questFlag("doneD9School")) {
      cpsPass
    } else {
      withPlayerFrozen {
        if (paige.isDefined)
          paigeD.sayRef("story/dungeon9:school/paige_yourClassroom")
        else
          cpsPass
        lennaD.emoteSayRef("thinking",
                           "story/dungeon9:school/lenna_corruptedMemory")
        lennaD.emoteSayRef("concerned",
                           "story/dungeon9:school/lenna_humanSized")
        setQuestFlag("doneD9School",true)
      }
    }
  }

  def fridgeScene(): Unit @cps[Unit] = {
    // Throws if no mob is found for "scythe"; the fridge takes its place and gets the "fridge" tag
    // that FridgeScenePart2 looks up.
    val scythe = findMob("scythe").get
    getScene.removeMob(scythe)
    val fridge = new NPCMob(getScene.makeMobId())
    fridge.setTags(Array("fridge"))
    fridge.setPosition(scythe.getPosition)
    fridge.getSpriter.setSheetName("npcs/fridge")
    getScene.addMob(fridge)
    val paige = findMob("paige")
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")

    // check out the fridge, trigger a funny scene including commentary
    // by paige about what's inside it
    nextFrame
    withPlayerFrozen {
      if (paige.isDefined) {
        if (getQuest("marshmallow").isComplete)
          paigeD.emoteSayRef("blushing", "story/dungeon9:fridge/paige_bedroom")
        else
          cpsPass
        // 3.0 / 32 is 0.09375.
        paige.get.setBaseSpeed(3.0 / 32) // slow movement rate
        paige.get.setAnimated(true)
        movePetTo(paige.get.asInstanceOf[PetMob], new Vec2D(15.0,4.5))
        paige.get.setDirectionFacing(N)
        paige.get.setState(4)
        paigeD.emoteSayRef("shocked", "story/dungeon9:fridge/paige_books")

        paigeD.emoteSayRef("shocked", "story/dungeon9:fridge/paige_archangelsRead")
        moveMob(paige.get, N, 0.5)
        paigeD.emoteSayRef("thinking", "story/dungeon9:fridge/paige_horror")
      } else {
        cpsPass
      }

      sleep(500)

      getScene.setMusic("silence")
      sleep(500)
      getScene.setPaletteKind(PaletteKind.GRAY)
      // Every cardinal exit now leads back to this same scene, so leaving by any side reloads it
      // and fires the hook set below.
      for (d <- CARDINALS)
        getScene.setSceneLink(d, getScene.id, true)
      getScene.setOnSceneLoad(new ScriptHook(getScene,
          classOf[Dungeon9Room.FridgeScenePart2]))
    }
  }
}
object Dungeon9Room {
  class FridgeScenePart2 extends AdvancedScript[Scene] {
    def run(): Unit @cps[Unit] = {
      withPlayerFrozen {
        for (d <- CARDINALS)
          // Clearing the links with null and false removes the loop exits set in fridgeScene.
          getScene.setSceneLink(d, null, false)
        sleep(500)
        dialogue("/dialogue/lenna.json")
        .emoteSayRef("shocked",
                     "story/dungeon9:fridge/lenna_trapped")
        // Depends on the fridge mob added in fridgeScene being present in the reloaded scene; get
        // throws otherwise.
        val fridge = findMob("fridge").get.asInstanceOf[NPCMob]
        fridge.getSpriter.setSheetName("npcs/8fridge")
        fridge.getSpriter.setAnimationKind(AnimKind.RANDOM)
        playSound("glitch")
        // Starts only after the sprite sheet change, the random animation and the sound, so the
        // battle begins on the changed fridge.
        startScript(classOf[FridgeBattlePart1])
      }
    }
  }
}
