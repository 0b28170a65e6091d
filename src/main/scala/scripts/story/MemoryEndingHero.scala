/*
 * Plays the hero ending as a scripted memory cutscene written in continuation-passing style, so
 * each sleep, moveMob or nextFrame suspends the script until the engine resumes it. runMemory
 * records story completion and an achievement, then runs the cave, Azraflail and Lenna scenes in
 * order, teleporting between child scenes of memoryMap, and ends with the glitch burst, dialogue
 * and credits. Each scene looks up its mobs by id in the current scene, and `.get` throws if one
 * is absent. bossDeath is shared by both boss fights and returns the heart pickup that pickup then
 * hands to Lance.
 */
package scripts.story

import scala.collection.JavaConversions._
import scala.util.continuations._
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.frontend.FrontendConfig.BoolOption
import net.bytten.inceptus.frontend.FrontendConfig.getConfig
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.CreditsLayer
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.model.mob.ExplosionMob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.ParticleEffectMob
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.util.IdUtils
import net.bytten.inceptus.view.ITweakable.AnimKind
import platform.PlatformAPI
import scripts.story.misc.MemoryScript

object MemoryEndingHero {
  
  /**
   * Shows the azraflail body sheet on row 0, then after 3000 ms switches to row 4 for the rest of
   * the scene.
   */
  class FakeAzraflail extends NPCScript {
  
    override def initNPC() {
      npc.setDirectional(false)
      npc.setTags(Array("azraflail"))
      npc.setAnimateRegardless(true)
      sprite.setSheetName("boss/azraflail/body")
      sprite.setSheetRow(0)
    }
  
    override def behavior() {
      passively {
        sleep(3000)
        sprite.setSheetRow(4)
        // cpsPass gives the passive block a continuation-typed result, which the suspending sleep
        // before it needs.
        cpsPass
      }
    }
  }
}

class MemoryEndingHero extends MemoryScript(-1) {

  override val memoryMap = "map:endingHero"
  override val memoryRes = "/tmx/maps/endinghero.json"
  
  def runMemory() = {
    nextFrame()
    
    getConfig.set(BoolOption.STORY_COMPLETED, true)
    PlatformAPI.setAchievement("end_bad")
    
    runCaveScene()
    // Scene ids come from memoryMap plus a room name, so each run method searches the new scene
    // for its mobs again.
    teleport(IdUtils.childSceneId(memoryMap, "azraflail-room"))
    runAzraflailScene()
    teleport(IdUtils.childSceneId(memoryMap, "lenna-room"))
    runLennaScene()
    runEnding()
  }
  
  def slash(lance: NPCMob) {
    // Clearing first leaves exactly one queued attack. Row 1 is the attack row, and stop puts row
    // 0 back.
    lance.getActions.clear()
    lance.getSpriter.setSheetRow(1)
    lance.getActions.add(new Action("sword_swing", lance.getDirectionFacing))
  }
  def thrust(lance: NPCMob) {
    lance.getActions.clear()
    lance.getSpriter.setSheetRow(1)
    lance.getActions.add(new Action("sword_thrust", lance.getDirectionFacing))
  }
  def stop(lance: NPCMob) {
    lance.getActions.clear()
    lance.getSpriter.setSheetRow(0)
  }
  
  def explode(pos: Vec2D) {
    val explosion = new ExplosionMob(getScene.makeMobId)
    explosion.setPosition(pos)
    getScene.addMob(explosion)
  }
  def deathCloud(pos: Vec2D) {
    val mob = new ParticleEffectMob(getScene.makeMobId, 67)
    mob.setPosition(pos)
    mob.setRenderOrder(1)
    getScene.addMob(mob)
  }
  
  def bossDeath(boss: NPCMob, lance: NPCMob) = {
    // The last three branches loop forever and never return, so only the 8000 ms timer branch
    // completes on its own. Effects therefore run for about 8 seconds in total.
    select(
      () => {
        sleep(8000)
        Some(())
      },
      () => {
        // Each pause shrinks by a fifth with integer maths: 800, 640, 512, 409, 327 and so on,
        // never below 100 ms.
        var delay = 800
        while (true) {
          deathCloud(boss.getPosition.add(
              Math.random()*2-1, -Math.random()*2))
          playSound("rapidfire")
          sleep(delay)
          delay = Math.max(delay*8/10, 100)
        }
        Some(())
      }, () => {
        var delay = 800
        sleep(3000)
        while (true) {
          explode(boss.getPosition.add(
              Math.random()*2-1, -Math.random()*2))
          sleep(delay)
          delay = Math.max(delay*8/10, 100)
        }
        Some(())
      }, () => {
        sleep(2500)
        moveMob(lance, lance.getDirectionFacing.opposite, 0.5)
        while (true) { nextFrame() }
        None
      })
    
    nonBlockingEarthquake()
    // The heart spawns where the boss stood, raised to z 1.0, before the boss is removed, because
    // the boss position is read to place it.
    val heart = new PickupMob(getScene.makeMobId, 
        ItemRegistry.generate("HEART_CONTAINER"))
    heart.setPosition(boss.getPosition)
    heart.setZ(1.0)
    getScene.addMob(heart)
    explode(boss.getPosition)
    getScene.removeMob(boss)
    
    heart
  }
  
  def pickup(lance: NPCMob, item: PickupMob) {
    getScene.removeMob(item)
    lance.setHolding(item)
    lance.setDirectionFacing(Direction.S)
    playSound("pickup_heart_container")
    lance.getSpriter.setSheetRow(2)
  }
  
  def runCaveScene() = {
    
    val lance = findMob("lance").get.asInstanceOf[NPCMob]
    // Takes the first PickupMob as the sword. head throws if the scene has none.
    val sword = (for (m <- getScene.getMobs if m.isInstanceOf[PickupMob])
      yield m.asInstanceOf[PickupMob]).head
    
    moveMob(lance, Direction.N, 3.5)
    
    pickup(lance, sword)
    
    sleep(1000)
  }
  
  def runAzraflailScene() = {
    
    val azraflail = findMob("azraflail").get.asInstanceOf[NPCMob]
    val lance = findMob("lance").get.asInstanceOf[NPCMob]
    // Stays null until the bossDeath branch assigns it. It is read only after the inner join
    // returns.
    var heart: PickupMob = null
    
    slash(lance)
    azraflail.getSpriter.setSheetRow(3)
    azraflail.setDamaged()
    sleep(200)
    
    // Pairs a 3000 ms minimum with the thrust, the boss death, the walk and the pickup.
    join(
        () => {
          sleep(3000)
          Some(())
        },
        () => {
          join(
            () => {
              thrust(lance)
              sleep(500)
              stop(lance)
              Some(())
            },
            () => {
              heart = bossDeath(azraflail, lance)
              Some(())
            })
          sleep(1000)
          moveMob(lance, Direction.N, 1.0)
          pickup(lance, heart)
          sleep(2000)
          Some(())
        })
  }
  
  def runLennaScene() = {
    
    val lenna = findMob("aalenna").get.asInstanceOf[NPCMob]
    val scythe = findMob("scythe").get.asInstanceOf[NPCMob]
    val lance = findMob("lance").get.asInstanceOf[NPCMob]
    
    // Lance drifts east at 0.0625 while the scythe moves toward negative y. The loop below waits,
    // frame by frame, until the scythe is within 0.25 of Lenna, and it never ends if the two never
    // meet.
    lance.setPhysics(new PhysicsComponent().setVelocity(new Vec2D(0.125/2, 0)))
    scythe.setPhysics(new PhysicsComponent().setVelocity(new Vec2D(0, -0.25)))

    while (scythe.getPosition.distanceTo(lenna.getPosition) > 0.25) {
      nextFrame()
    }
    
    getScene.removeMob(scythe)
    lenna.getSpriter.setSheetRow(21)
    // An empty PhysicsComponent stops Lance's drift.
    lance.setPhysics(new PhysicsComponent())
    waitForAnimation(lenna.getSpriter)
    lenna.getSpriter.setSheetRow(0)

    moveMob(lance, Direction.W, 1.0)
    
    slash(lance)
    lenna.getSpriter.setSheetRow(16)
    lenna.getSpriter.setAnimationKind(AnimKind.FORWARDS)
    lenna.setDamaged()
    sleep(200)
    stop(lance)

    val heart = bossDeath(lenna, lance)
    
    sleep(1000)
    moveMob(lance, Direction.W, 1.0)
    slash(lance)
    sleep(100)
    stop(lance)

    pickup(lance, heart)
    
    sleep(2000)
    
    fadeOutBlocking(1000)
    lance.setRenderExclusively(true)
    // Lance is centred horizontally while the screen is faded out, so the jump is hidden.
    lance.setPosition(new Vec2D(getScene.getWidth/2, lance.getPosition.y))
    fadeInBlocking(1000)
  }
  
  def runEnding() = {
    
    val lance = findMob("lance").get.asInstanceOf[NPCMob]
    
    forMillis(200) {
      // Each axis of the glitch range is random in [-1, 1), re-rolled for 200 ms. Setting it to
      // null afterwards switches the glitch off.
      getScene.setVcrGlitchRange(new Vec2D(
          Math.random*2-1, Math.random*2-1))
    }
    lance.setHolding(ItemRegistry.generate("HEART_CONTAINER5"))
    burst(lance.getPosition).setRenderExclusively(true)
    getScene.setVcrGlitchRange(null)
    sleep(500)

    dialogue.sayRef("story/endinghero:otherEndings")

    // Credits are pushed only after the dialogue call returns.
    getEngine.pushLayer(new CreditsLayer(getEngine))
  }
}
