package scripts.boss

import java.awt.image.BufferedImage

import scala.collection.JavaConversions._
import scala.util.continuations._

import net.bytten.gameutil.Vec2D
import net.bytten.gameutil.Vec2I
import net.bytten.inceptus.frontend.view.ViewDrawer
import net.bytten.inceptus.frontend.world.AtlasDrawer
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.GameMap
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.model.screeneffect.BackgroundEffect
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.scripting.behavior._
import scripts.misc.tileprops._

class Delvin extends BossScript {

  def clearSpawns() {
    destroyAfterImages(true)
    findMobs("wingSpike") foreach { spike =>
      spike.asInstanceOf[NPCMob].sendMessage("vanish")
    }
    findMobs("fireball") foreach { fb =>
      fb.asInstanceOf[NPCMob].sendMessage("kill")
    }
    findMobs("hudbullet") foreach { fb =>
      fb.asInstanceOf[NPCMob].sendMessage("kill")
    }
  }

  def getOverworldMap(island: String = "east"): GameMap = {
    val wp = getWorld().getPersist(Persist.Kind.WORLD)
    // The key has the form "map:<world>-overworld-<island>".
    val cnwn = getPlayerData().getCurrentNormalizedWorldName()
    wp.getMap("map:" + cnwn + "-overworld-" + island)
  }

  // Renders the overworld atlas, placing the west island left of the east one
  def generateAtlas(): BufferedImage = {
    val mapEast = getOverworldMap("east")
    // With no east map there is no atlas, and callers get null.
    if (mapEast == null) {
      null
    } else {
      val mapWest = getOverworldMap("west")
      val vd = getEngine().getViewService().asInstanceOf[ViewDrawer]
      val adEast = new AtlasDrawer(vd, mapEast)
      if (mapWest == null) {
        println("east only")
        val atlas = new BufferedImage(adEast.getSize().x, adEast.getSize().y,
          BufferedImage.TYPE_INT_ARGB)
        val g = atlas.createGraphics()
        adEast.draw(g, false)
        g.dispose()
        atlas
      } else {
        println("west+east")
        val adWest = new AtlasDrawer(vd, mapWest)
        val atlas = new BufferedImage(adWest.getSize().x + adEast.getSize().x,
          Math.max(adWest.getSize().y, adEast.getSize().y),
          BufferedImage.TYPE_INT_ARGB)
        val g = atlas.createGraphics()
        adWest.draw(g, false)
        // Shifts the origin by the west atlas width so the east island is drawn to its right. The
        // canvas height is the taller of the two.
        g.translate(adWest.getSize().x, 0)
        adEast.draw(g, false)
        g.dispose()
        atlas
      }
    }
  }

  def StartPhase2() = unitFuncToAction { () =>
    phase2DialogueAid.reset()
    phase2aRemarksAllowed = true
    clearSpawns()
    resetTimer("aux")
    resetTimer("shootSwords")
    resetTimer("shootSpikes")
    // Swords arrive at 1.0, 1.6, 2.2 and 2.8 s, and the laugh follows at 3.0 s.
    delay("laugh",3000L)
    delay("spawnSword",1000L)
    delay("spawnSword",1600L)
    delay("spawnSword",2200L)
    delay("spawnSword",2800L)
    // tilePropController reads phase, so phase is set before updateTileProps.
    phase = 2
    updateTileProps()
  }

  def StartPhase3() = unitFuncToAction { () =>
    phase3DialogueAid.reset()
    // Drops the spawnSword messages still pending from StartPhase2's delays so they don't fire in
    // phase 3.
    deleteMessages("spawnSword")
    clearSpawns()
    parts("leftHand").destroy()
    parts("rightHand").destroy()
    parts("leftHandHit").destroy()
    parts("rightHandHit").destroy()
    parts("laser").destroy()
    parts("energyBalls").destroy()
    root.mob.hurtMult = 1.0
    resetTimer("aux")
    resetTimer("shootSpeed")
    resetTimer("shootSpikes")
    mobs("detector" ).asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector1").asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector2").asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector3").asInstanceOf[NPCMob].sendMessage(phase3)
    root.mob.hurtMult = 1.0
    phase = 3
    updateTileProps()
  }

  def GlitchOut() = new Sequence (
    RepeatMillis(3000, Corrupt()),
    SetState("body" -> "glitchOut"),
    ParallelUntilSuccess(
      Corrupt(100),
      WaitForAnimation("body")))

  // Called between Phase4 and Phase5
  def StartPhase5() =
    new Sequence(
      unitFuncToAction2 { () =>
        storageA = 0.0 /* accum */
        storageB = 0.0 /* last sound played */
        phase5DialogueAid.reset()
        clearSpawns()
      },
      ParallelUntilSuccess (
        FakeTakeHits(),
        SpinDashAttack()),
      SetState("body" -> "preglitch"),
      unitFuncToAction { () =>
        delvinD.emoteSayRef(
          "archangel", "story/palace:delvinPhase3")
        fullyGlitched := true
      },
      GlitchOut())

  def compassionCutscene(): Unit @suspendable = {
    parts("body").state = "reverseGlitch"
    destroyAfterImages(true)
    getPlayerMobs() foreach { (pm:PlayerMob) =>
      pm.setDirectionFacing(
        position.subtract(pm.getPosition()).nearestCardinalDirection())
    }
    waitForAnimation(parts("body").sprite)
    lennaD.emoteSayRef(
      "angry",
      "story/palace:delvinCompassion/lenna_attention")
    lennaD.emoteSayRef(
      "indignant",
      "story/palace:delvinCompassion/lenna_clearOff")
    delvinD.emoteSayRef(
      "archangelcrying",
      "story/palace:delvinCompassion/delvin_crying")
    parts("body").state = "retractWings"
    playSound("lose_coin")
    forMillisArg(1000) { t =>
      // Counts down from frame 7 at t=0 to frame 0 at t=700–799. From t=800 the frame is negative,
      // so the fixed frame is released and the body switches to "falseIdle".
      val frame = 7 - (t / 100).toInt
      if (frame<0) {
        parts("body").sprite.setFixedFrame(null)
        parts("body").state = "falseIdle"
      } else {
        parts("body").sprite.setFixedFrame((frame:java.lang.Integer))
      }
      // Shrinks linearly to nothing over the second; at t=500 the scale is 0.5.
      parts("body").sprite.setScale(1.0-t/1000.0)
    }
    playSound("ice_clink")
    setQuestFlag("delvinSpared", true)
    if (elementsObtained == NumDungeons) {
      var cartridge:Mob = new PickupMob(
        getScene().makeMobId(),
        ItemRegistry.generate("CARTRIDGE"))
      cartridge.setPosition(position)
      getScene(Persist.Kind.QUEST).addMob(cartridge)
      // Sets the height on the mob looked up by id in the scene, not on the locally built
      // instance.
      cartridge = getScene().getMob(cartridge.id)
      cartridge.setZ(0.5)
    }
  }

  override def CompassionSequence = boolFuncToAction { () =>
    resetRoom()
    withWorldFrozen {
      compassionCutscene()
      updateParts()
      root.mob.setCompassioned(true)
      // Everything but the root part is killed, and every evil mob except the root's is removed.
      for (part <- parts.values if part != root) part.kill()
      for (mob <- getScene().getMobs()
           if mob != root.mob && mob.getAlignment == Mob.Alignment.EVIL)
        getScene().removeMob(mob)
    }
    true
  }

  override def BeforeDeath = unitFuncToAction { () =>
    withWorldFrozen {
      delvinD.emoteSayRef(
        "archangel",
        "story/palace:delvinDeath/delvin_surelyLost")
      // The else branch keeps both branches suspendable.
      if (elementsObtained == NumDungeons) {
        lennaD.emoteSayRef(
          "angry",
          "story/palace:delvinDeath/lenna_attention")
      } else cpsPass
    }
  }

  override def SpawnLoot = boolFuncToAction2 { () =>
    // The weapon is launched at twice the root's vertical speed.
    val oldz = root.mob.getZVelocity
    mobs("weapon").setZVelocity(oldz*2)
    true
  }

  // Drifts the background effect's scroll in a slowly turning random direction
  def ControlBackgroundScroll() = unitFuncToAction { () =>
    val speed = 256.0
    var dir  = new Vec2D(1.0, 0.0).rotate(Math.random*Math.PI*2)
    // The direction turns at most this much per step, so a full turn takes 1024 steps.
    val dirSpeed = 2*Math.PI/1024
    var effect:BackgroundEffect = null
    var t:Long = 0
    def scroll = effect.getScroll
    while (true) {
      // resetRoom clears the screen effect, so this waits until a BackgroundEffect is installed.
      // The effect is then fetched again at the start of each 5-second cycle.
      while (!getScene().getScreenEffect().isInstanceOf[BackgroundEffect]) {
        nextFrame()
      }

      effect = getScene().getScreenEffect().asInstanceOf[BackgroundEffect]
      val targetDir = new Vec2D(1.0, 0.0).rotate(Math.random*Math.PI*2)
      forMillisDt(5000) { dt =>
        t += dt
        // Altitude stays in [-1, 1], so the scale stays between 0.4 and 0.6 and the fog alpha
        // between 0.25 and 0.75.
        val altitude = Math.sin(t/1000.0)
        val scale = 0.5 - 0.1*altitude
        effect.setScale(new Vec2D(scale, scale))
        effect.setScroll(scroll.add(dir.multiply(speed*dt/1000)))
        effect.setFog(new java.awt.Color(
          1f, 1f, 1f, (altitude + 1.0).toFloat*0.25f+0.25f))
        val angleTo = dir.angleTo(targetDir)
        // Within one step of the target it snaps straight to it, so it cannot overshoot and swing
        // back and forth.
        if (Math.abs(angleTo) > dirSpeed)
          dir = dir.rotate(dirSpeed*Math.signum(angleTo))
        else dir = targetDir
      }
      nextFrame()
    }
  }

  def tilePropController(pos:Vec2I, t0:Int): Option[TileIndex] =
    if (phase == 2) {
      // In phase 2 only the outer two-tile border is overridden; phase 3 overrides every tile.
      // Other phases override nothing.
      if (pos.x<2 || pos.y<2 || pos.x>=getScene().getWidth()-2 ||
          pos.y>=getScene().getHeight()-2)
        Some[TileIndex](30)
      else None
    } else if (phase == 3) {
      Some[TileIndex](0)
    } else None

  def resetRoom():Unit@suspendable = {
    withPlayerFrozen {
      stopPlayerAnimation()
      clearSpawns()
      parts("body").mob.setDamaged()
      // The screen is fully faded out before anything is moved, so the repositioning is hidden; it
      // fades back in at the end.
      fadeOutBlocking(2000)
      for (pm <- getPlayerMobs()) {
        pm.setAffectedByGravity(true)
        pm.setZ(0.0)
        pm.setZVelocity(0.0)
        pm.setPosition(new Vec2D(10.0, 8.5))
        pm.setDirectionFacing(net.bytten.gameutil.Direction.N)
        // Makes the reset spot the player's scene start position.
        pm.setInitialScenePosition(pm.getPosition())
      }
      npc.setZ(0.0)
      npc.setZVelocity(0.0)
      npc.setPosition(new Vec2D(10.0, 3.5))
      updateParts()
      for (d <- net.bytten.gameutil.Direction.CARDINALS) {
        getScene().setSceneLink(d,null,false)
      }
      getScene().setPrimaryBiomeId("palace")
      getScene().getAppearance(0).setTileSheetName("palace")
      getScene().setScreenEffect(null)
      getScene().setHideBindings(false)
      // Cleared before updateTileProps so the refresh sees it off.
      enableBackgroundTileProp = false
      updateTileProps()
      fadeInBlocking(1000)
    }
  }

  override def behaviorTree() =
    // The init and background-scroll branches are wrapped in Failer, so only the Succeeder-wrapped
    // fight sequence can end this parallel.
    ParallelUntilSuccess(
      new Failer(
        unitFuncToAction2 { () => behaviorTreeInit() }
      ),
      new Failer(ControlBackgroundScroll()),
      new Succeeder(
        new Sequence(
          BossIntro,
          unitFuncToAction2 { () => root.mob.setState(3) },
          unitFuncToAction2 { () => enableBackgroundTileProp = true },
          SetState("body" -> "extendWings"),
          WaitForAnimation("body"),
          Phase1(),
          StartPhase2(),
          Phase2(),
          StartPhase3(),
          Phase3(),
          Phase4(),
          StartPhase5(),
          Phase5(),
          unitFuncToAction { () => resetRoom() },
          BossDeath)
      ))

}

object Delvin {

  case object ResetPosition

  class Phase3SceneLoadScript extends AdvancedScript[Scene] {
    def run(): Unit @suspendable = {
      findMob("delvin") match {
        // Only an NPCMob named "delvin" is told to reset; otherwise nothing happens.
        case Some(delvin:NPCMob) => delvin.sendMessage(ResetPosition)
        case _ =>
      }
    }
  }

}
