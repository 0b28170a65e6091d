/*
 * Plays one of two cutscenes outside the cave, picked by quest flags, then may play a short
 * chicken walk. On the first run it spawns a see-through, floating Delvin mob, distorts the
 * screen, swaps the music, fades, and removes him before setting "seenDelvinLeaveElderCave". On
 * later runs, if the player holds the parcel and the tutorial quest is not started, it spawns
 * Lance beside the player, runs a dialogue, opens the map tutorial, and then takes the parcel and
 * starts the quest. Each cutscene runs inside withPlayerFrozen, and every suspendable if has a
 * cpsPass else branch.
 */
package scripts.story

import net.bytten.gameutil.{Rect2D, Vec2D, Direction}
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.menu.MapTutorialLayer
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}
import net.bytten.inceptus.view.{SpriteTweaks, Spriter}
import scripts.npcs.{IntroChickenNoBehavior, Lance}
import scripts.story.misc.{Story, NPCUtil}
import util.continuations._
import scala.collection.JavaConversions._

class ElderCaveExterior extends AdvancedScript[GameObject]
  with NPCUtil with Story {

  /**
   * Lazily generated once and reused, so the contains check and the later remove refer to the same
   * value.
   */
  lazy val parcel = ItemRegistry.generate("WRAPPED_PARCEL")
  lazy val sword = ItemRegistry.generate(startingSword)

  override def run(): Unit @suspendable = {
    if (questFlag("seenDelvinLeaveElderCave")) {
      // Starting the tutorial at the end of this branch makes this check fail afterwards, so the
      // Lance scene plays at most once.
      if (getInventory.contains(parcel) && ! getQuest("tutorial").isStarted) {
        clearRandomTownNPCs()
        withPlayerFrozen {
          val chicken = findMob("chicken")
          val lance = new NPCMob(getScene.makeMobId())
          lance.setTags("lance")
          // Lance appears one tile from the player on the y axis, and both then turn to face each
          // other.
          lance.setPosition(getPlayerMob.getPosition.add(0,1))
          lance.setScript(new ScriptHook(lance, classOf[Lance]))
          getScene.addMob(lance)
          turnMobToFace(lance, getPlayerMob.getPosition)
          turnPlayerToFace(lance.getPosition)
          if (chicken.isDefined)
            moveMob(chicken.get, Direction.W, 1)
          else cpsPass
          sleep(1000)

          val lanceD = dialogue("/dialogue/lance.json")
          val lennaD = dialogue("/dialogue/lenna.json")

          lanceD.sayRef("story/eldercave:lanceEncounter/lance0")

          lennaD.sayRef("story/eldercave:lanceEncounter/lenna0")
          lance.setDirectionFacing(Direction.S)
          lance.setHolding(sword)
          // Sheet row 2 is used only while the sword is held; row 0 is restored once the hold is
          // cleared below.
          lance.getSpriter.setSheetRow(2)
          getWorld.playSound(sword.getPickUpSound, getScene.id)
          sleep(750)
          lennaD.emoteSayRef("shocked", "story/eldercave:lanceEncounter/lenna1")

          lennaD.sayRef("story/eldercave:lanceEncounter/lenna2")
          sleep(200)
          lance.setHolding(null)
          lance.setDirectionFacing(Direction.N)
          lance.getSpriter.setSheetRow(0)
          sleep(200)
          lanceD.sayRef("story/eldercave:lanceEncounter/lance1")

          lennaD.emoteSayRef("sad", "story/eldercave:lanceEncounter/lenna3")
          lennaD.sayRef("story/eldercave:lanceEncounter/lenna3.1")
          lennaD.emoteSayRef("idea", "story/eldercave:lanceEncounter/lenna3.2")
          lanceD.sayRef("story/eldercave:lanceEncounter/lance2")
          lennaD.sayRef("story/eldercave:lanceEncounter/lenna4")

          // The extra chicken exchange needs both an existing chicken and pun mode; otherwise the
          // dialogue goes straight on to the last line.
          if (chicken.isDefined && isPunMode) {
            playSound("chicken_call")
            jumpAndWait(chicken.get)
            playSound("chicken_call")
            jumpAndWait(chicken.get)

            lanceD.sayRef("story/eldercave:lanceEncounter/lance3")
            lennaD.sayRef("story/eldercave:lanceEncounter/lenna5")
          } else cpsPass

          lennaD.sayRef("story/eldercave:lanceEncounter/lenna6")
          getEngine.pushLayer(new MapTutorialLayer(getEngine))
        }
        // These run only after the frozen cutscene and the tutorial layer push have finished.
        getInventory.remove(parcel)
        setQuestFlag("lanceFollowing", value = true)
        setQuestFlag("firstDungeonOpen", value = true)
        getQuest("tutorial").start()
      }
    } else {
      clearRandomTownNPCs()
      withPlayerFrozen {
        val delvin = new NPCMob(getScene.makeMobId())
        delvin.setDirectional(false)
        delvin.setPosition(getAttachedToPosition.add(new Vec2D(2,1)))
        // A very small base speed, so the spawned mob barely moves during the scene.
        delvin.setBaseSpeed(1.0/256)
        delvin.setBounds(new Rect2D(-1.5,-1.5,3,3))
        delvin.setTags(List("delvin"))
        delvin.setSpriter(new Spriter().setSheetName("boss/delvin/delvin")
          .setSheetRow(1))
        delvin.setAnimateRegardless(true)
        delvin.setPhysicalness(Physicalness.ETHEREAL)
        delvin.setAffectedByGravity(false)
        // Mobs tagged "random" are removed before Delvin is added, so no bystanders stay in the
        // scene.
        findMobs("random").foreach {randomNpc =>
          getScene.removeMob(randomNpc.id)
        }
        // Saved so the scene's own music can be restored after the "silence" and "glitch" tracks.
        val origMusic = getScene.getMusic
        getScene.setMusic("silence")
        getScene.addMob(delvin)

        nextFrame

        sleep(500)

        getScene.setScreenEffect(new TileGapsEffect(getScene, 2500, 0, 250,
          4.0, 0.2))

        sleep(500)

        getScene.setMusic("glitch")

        delvin.getSpriter.setTweak(SpriteTweaks.transparent())
        fadeOut(duration = 2000, color = 0x555)

        sleep(1000)

        // Blinking is added on top of transparency for the last second before the mob is removed.
        delvin.getSpriter.setTweak(SpriteTweaks.transparent().add(SpriteTweaks.blink()))
        sleep(1000)
        getScene.removeMob(delvin.id)
        getScene.setMusic("silence")
        fadeIn(duration = 125, color = 0x555)
        // The two 62 ms waits add up to 124 ms, about the 125 ms fade-in, and the unglitch sound
        // plays at the midpoint.
        sleep(62)
        playSound("unglitch")
        sleep(62)
        getScene.setMusic(origMusic)

        sleep(500)

        val lennaD = dialogue("/dialogue/lenna.json")
        lennaD.sayRef("story/eldercave:delvinEncounter/lenna")
      }

      // Set only after the cutscene ends, so the next run takes the parcel branch.
      setQuestFlag("seenDelvinLeaveElderCave", value = true)
    }

    // Runs after either branch while "seenElderCorpse" is unset: a chicken walks from the player
    // to (2,2) past the attached object, steps north once, and is removed.
    if (! questFlag("seenElderCorpse")) {
      nextFrame

      val chicken = startNPC(classOf[IntroChickenNoBehavior])
      chicken.setPosition(getPlayerMob.getPosition)
      playSound("chicken_call")
      walkTo(chicken, getAttachedToPosition.add(new Vec2D(2,2)))
      chicken.setDirectionFacing(Direction.N)
      moveMob(chicken, Direction.N, 1)

      getScene.removeMob(chicken.id)
    } else cpsPass
  }
}
