/*
 * Plays a scripted cutscene in four parts: a cave dialogue, a gray city that turns glitched, a
 * dungeon where the level is erased around Aalenna, and a return to the cave where Delvin
 * transforms. runMemory runs the parts in order and teleports between them, and each teleport
 * passes a setup callback (initCity or hidePlayer) for the new scene. The parts carry the cpsParam
 * continuation type, so sleep, moveMob and the wait loops suspend the script rather than block it.
 * Each select runs branches side by side; one branch returns Some(true) once its timed sequence is
 * done, and the others return None.
 */
package scripts.story

import scala.util.continuations.cpsParam
import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.JavaConversions.collectionAsScalaIterable
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.BlockAppearance
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.Scene.PaletteKind
import net.bytten.inceptus.model.mob.ExplosionMob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.ParticleEffectMob
import net.bytten.inceptus.model.mob.PetMob
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.util.IdUtils
import net.bytten.inceptus.view.ITweakable.AnimKind
import scripts.story.misc.MemoryScript

class Memory7 extends MemoryScript(7) {

  /**
   * Lazy, so each dialogue file is loaded only when first spoken from.
   */
  lazy val delvinD = dialogue("/dialogue/delvin.json")
  lazy val elderD = dialogue("/dialogue/elder.json")
  lazy val aalennaD = dialogue("/dialogue/archangellenna.json")

  def runMemory(): Unit@cpsParam[Unit,Unit] = {
    runPart1Cave
    // Set only for the three teleports below and cleared again once the last part ends.
    plainFadeTeleport = true
    teleport("scene:*-overworld-east:palace-exit", null, initCity)
    runPart2City
    // hidePlayer runs on the dungeon scene as it is entered, so no player or pet appears in the
    // cutscene.
    teleport(IdUtils.childSceneId(memoryMap, "dungeon"), null, hidePlayer)
    runPart3Lenna
    teleport(IdUtils.childSceneId(memoryMap, "default"), null, hidePlayer)
    runPart4Cave
    plainFadeTeleport = false
  }

  def runPart1Cave(): Unit@cpsParam[Unit,Unit] = {
    // .get throws if the scene has no mob with this name.
    val delvin = findMob("delvin").get

    sleep(500)

    delvinD.sayRef("story/memory7:part1/delvin_calledLab")
    delvinD.sayRef("story/memory7:part1/delvin_bossWasListening")
    elderD.sayRef("story/memory7:part1/elder_keepLanceSafe")
    delvinD.emoteSayRef("smiling", "story/memory7:part1/delvin_changeEverything")
    elderD.emoteSayRef("default", "story/memory7:part1/elder_fourPowers")
    elderD.emoteSayRef("eyebrow", "story/memory7:part1/elder_powerOfTruth")
    delvinD.emoteSayRef("smiling", "story/memory7:part1/delvin_muchMoreInteresting")
    delvinD.emoteSayRef("default", "story/memory7:part1/delvin_unlimitedPotential")
    delvinD.emoteSayRef("default", "story/memory7:part1/delvin_speakTheLanguage")
    elderD.emoteSayRef("laughing", "story/memory7:part1/elder_scam")
    elderD.emoteSayRef("default", "story/memory7:part1/elder_lookAroundYou")
    elderD.emoteSayRef("laughing", "story/memory7:part1/elder_goodPitch")
    delvinD.emoteSayRef("shocked", "story/memory7:part1/delvin_notAScam")
    delvinD.emoteSayRef("default", "story/memory7:part1/delvin_justWatch")
    elderD.emoteSayRef("laughing", "story/memory7:part1/elder_morePowerfulThan")

    sleep(500)

    // Delvin steps a quarter tile west and back, with the door sound between the two moves.
    moveMob(delvin, Direction.W, 0.25)
    playSound("dooropen")
    moveMob(delvin, Direction.E, 0.25)
  }

  /**
   * Shakes the screen, fades out, switches to glitch music and installs a TileGapsEffect, taking
   * about a second of sleeps in total.
   */
  def glitchOut(): Unit@cpsParam[Unit,Unit] = {
    earthquake()
    fadeOut(1000, 0x555)
    sleep(500)
    playSound("introfade")
    getScene.setMusic("glitch")
    getScene.setScreenEffect(new TileGapsEffect(getScene, 1500, 0, 500, 4.0, 0.1))
    sleep(500)
  }

  /**
   * Scans the appearance indices from 0 to getAppearanceCount()-1 and rebuilds each entry whose
   * tile sheet is orig, keeping its colors, palette name and variant. If no entry matches, the
   * scene is left unchanged.
   */
  def switchTiles(scene: Scene, orig: String, replacement: String): Unit = {
    for (i <- 0 until scene.getAppearanceCount()) {
      val a = scene.getAppearance(i)
      if (a.tileSheetName == orig) {
        scene.setAppearance(i, new BlockAppearance(replacement, a.colors,
          a.paletteName, a.paletteVariant))
      }
    }
  }

  def hidePlayer(scene: Scene): Unit = {
    for (pm <- scene.getPlayerMobs()) {
      pm.setPosition(hidePos)
    }
    // Pets are removed as well as moved, so that only scripted mobs stay on screen.
    for (m <- scene.getMobs() if m.isInstanceOf[PetMob])
      getScene.removeMob(m)
  }

  /**
   * Shows the city before the glitch: grayish palette, glitch tiles swapped for plain ones and
   * glitch overlay hidden. runPart2City later reverses the tile swap and the hiding.
   */
  def initCity(scene: Scene): Unit = {
    scene.setMusic("dark_theme")
    hidePlayer(scene)
    scene.setPaletteKind(PaletteKind.GRAYISH)
    switchTiles(scene, "overworld-glitch", "overworld1")
    scene.setHideGlitches(true)
  }

  def runPart2City(): Unit@cpsParam[Unit,Unit] = {
    select(
      () => {
        // Clears every NPC from the city; this branch returns None.
        for (m <- getScene.getMobs() if m.isInstanceOf[NPCMob])
          getScene.removeMob(m)
        None
      },
      () => {
        sleep(1000)
        glitchOut()
        // Reverses the swap that initCity made, so the glitch tiles return as the glitch effect
        // plays.
        switchTiles(getScene, "overworld1", "overworld-glitch")
        getScene.setHideGlitches(false)
        sleep(4000)
        Some(true)
      }
    )
    cpsPass
  }

  def runPart3Lenna(): Unit@cpsParam[Unit,Unit] = {
    sleep(1000)
    glitchOut()
    playSound("glitch")
    val azraflail = findMob("azraflail").get.asInstanceOf[NPCMob]
    val aalenna = findMob("aalenna").get.asInstanceOf[NPCMob]

    // Bottom-middle of the scene: a 20x15 scene gives (10, 15).
    val center = new Vec2D(getScene.getWidth()/2, getScene.getHeight())
    // Radius of the part of the level that is kept. It is written by the erase loop and read by
    // the wait at the end of the part.
    var r = 10.0
    var azraflailSafe = false

    select(
      () => {
        // erase the outer part of the level
        doWithDtWhile (_ => {
          if (azraflailSafe)
            // Shrinks by 1/18 per callback and stops at 0, so going from 10 to 0 takes 180
            // callbacks.
            r = Math.max(0, r - 1.0/18.0)
          for (x <- 0 until getScene.getWidth();
               y <- 0 until getScene.getHeight()) {
            val pos = new Vec2D(x,y)
            // Each callback scans the whole grid. r never grows, so the set of glitched blocks
            // only grows.
            if (pos.distanceTo(center) > r)
              getScene.getBlock(pos.floor).setGlitch(true)
          }
          None
        })
      },
      () => {
        sleep(500)
        aalennaD.emoteSayRef("cloaked", "story/memory7:part3/aalenna_azraflail")

        azraflail.getSpriter().setSheetRow(4)

        // Azraflail walks 8 south and is removed. The other branch waits until he is past Aalenna,
        // starts the shrinking, then plays her animation rows 13, 14 and 0 in turn.
        select(
          () => {
            moveMob(azraflail, Direction.S, 8.0)
            getScene.removeMob(azraflail)
            Some(true)
          },
          () => {
            // wait until azraflail has passed aalenna
            while (azraflail.getPosition().y <= aalenna.getPosition().y)
              nextFrame()

            azraflailSafe = true
            aalenna.getSpriter().setSheetRow(13)
            onAnimationFinish(aalenna.getSpriter(), () => {
              aalenna.getSpriter().setSheetRow(14)
              onAnimationFinish(aalenna.getSpriter(), () => {
                aalenna.getSpriter().setSheetRow(0)
              })
            })
            // Keeps this branch running for as long as the select runs.
            while (true)
              nextFrame()
            None
          }
        )

        aalennaD.emoteSayRef("default", "story/memory7:part3/aalenna_showYourself")
        // Waits until the top edge of the circle reaches Aalenna. With center.y 15 and her y at 9,
        // the loop ends once r drops to 6, about 72 callbacks after the shrinking begins.
        while (center.y - r < aalenna.getPosition().y)
          nextFrame()
        aalennaD.emoteSayRef("default", "story/memory7:part3/aalenna_no")

        playSound("hurt_enemy")
        aalenna.getSpriter().setSheetRow(16)
        aalenna.getSpriter().setAnimationKind(AnimKind.FORWARDS)

        aalennaD.emoteSayRef("default", "story/memory7:part3/aalenna_students")

        // Integer math gives sleeps of 800, 640, 512, 409, 327, 261, 208, 166, 132 and 105 ms, so
        // the 100 floor is never reached in these 10 passes.
        var delay = 800
        cpsIterable(0 until 10).cforeach(i => {
          val mob = new ParticleEffectMob(getScene.makeMobId(), 67)
          mob.setRenderOrder(1)
          // Random offset: x in [-1.5, 1.5) and y in [-2.5, 0.5) around Aalenna.
          mob.setPosition(aalenna.getPosition().add(Math.random() * 3.0 - 1.5,
            Math.random() * 3.0 - 2.5))
          getScene.addMob(mob)
          playSound("rapidfire")
          sleep(delay)
          delay = Math.max(100, delay * 8 / 10)
        })

        playSound("glitch")
        aalenna.getSpriter().setSheetRow(15)
        aalenna.getSpriter().setAnimationKind(AnimKind.FORWARDS)
        sleep(3000)

        Some(true)
      })

    cpsPass
  }

  def runPart4Cave(): Unit@cpsParam[Unit,Unit] = {
    // Each .get throws if the named mob is missing from the cave scene.
    val fridge = findMob("8fridge").get.asInstanceOf[NPCMob]
    val elder = findMob("elder").get.asInstanceOf[NPCMob]
    val delvin = findMob("delvin").get.asInstanceOf[NPCMob]
    val chicken = findMob("chicken").get.asInstanceOf[NPCMob]
    val delvinS = delvin.getSpriter()

    sleep(500)

    playSound("glitch")
    delvin.setAnimateRegardless(true)
    delvinS.setSheetName("boss/delvin/delvin")
    delvinS.setSheetRow(0)
    // Plays row 0 of the boss sheet once, then switches to row 1.
    onAnimationFinish(delvinS, () => delvinS.setSheetRow(1))

    // The explosion is placed where the fridge was, and the fridge is then removed.
    val explosion = new ExplosionMob(getScene.makeMobId())
    explosion.setPosition(fridge.getPosition())
    getScene.addMob(explosion)
    getScene.removeMob(fridge)

    jump(elder)
    // After the jump, the elder is pushed left at 0.25 per unit of physics time.
    elder.setPhysics(elder.getPhysics().setVelocity(new Vec2D(-0.25, 0.0)))

    select(
      () => {
        sleep(500)
        elder.getSpriter().setSheetRow(2)
        elder.setDirectionFacing(Direction.S)
        None
      },
      () => {
        // The chicken walks to the bottom-middle of the scene, calls, and leaves; this is the
        // branch that returns Some(true).
        walkTo(chicken, new Vec2D(getScene.getWidth()/2, getScene.getHeight()))
        playSound("chicken_call")
        walkOff(chicken)
        Some(true)
      }
    )

    sleep(1000)
  }
}
