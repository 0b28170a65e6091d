/*
 * Drives one boss-fight segment as a continuation-based script: it resets glitch, screen effect
 * and hearts, spawns the fridge NPC, then hands select three callbacks. The first returns Some
 * once no mob named "mirror" is found, the second runs stage1, and the third re-randomizes the VCR
 * glitch range; when select returns, FridgeBattlePart5 starts. stage1 loops forever, charging
 * while a "fridge" mob exists and staging a fake game-over when it does not.
 */
package scripts.boss

import scala.util.continuations.cps
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.logic.layer.FadeLayer
import net.bytten.inceptus.logic.layer.menu.SaveMenuLayer.Kind
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedScript
import FridgeBattle.{FakeSaveMenuLayer, FridgeNPC}

class FridgeBattlePart4c extends AdvancedScript[GameObject] with FridgeBattle {
  
  /**
   * Only the first fake game-over steps the menu back to selection 0; it is then cleared, so later
   * ones confirm directly.
   */
  var firstFakeSave = true
  
  def run(): Unit @cps[Unit] = {
    setup()
    val fridge = startNPC(classOf[FridgeNPC])
    fridge.setPosition(new Vec2D(5.5, getScene.getHeight - 1.5))
  
    select(
      () => if (findMob("mirror") == None) Some(()) else None,
      () => { stage1(); None },
      () => {
        val min = Math.random
        val goop = Math.random * 0.0625
        // The range width is goop squared, under 0.0039; goop 0.05 gives width 0.0025.
        val max = min + goop * goop
        getScene.setVcrGlitchRange(new Vec2D(min, max))
        None
      })
    startPart(classOf[FridgeBattlePart5])
  }
  
  def setup() {
    getPlayerData.setForceGlitch(false)
    getScene.setScreenEffect(null)
    import scala.collection.JavaConversions._
    for (pm <- getScene.getPlayerMobs) 
      pm.setHearts(pm.getMaxHearts)
  }
  
  def stage1(): Unit @cps[Unit] = {
  
    def fridgeAttack(fridge: NPCMob): Unit @cps[Unit] = {
      // move to near player position
      val targetPos = findMob("mirror") match {
        case Some(mirror) => mirror.getPosition
        case None => getPlayerMob.getPosition
      }
      val initialDispl = targetPos.subtract(fridge.getPosition)
      // Picks the axis across the larger offset, so offset (3, 1) gives (0, 1): line up in y
      // first, then charge along x.
      val firstDimension = 
        if (Math.abs(initialDispl.x) > Math.abs(initialDispl.y))
          new Vec2D(0, 1) else new Vec2D(1, 0)
      playSound("long_sweep")
      forMillis(700) {
        val displ = targetPos.subtract(fridge.getPosition)
        val dispComponent = displ.piecewiseMultiply(firstDimension)
        // Steps 0.2 along that one axis only while more than 0.01 away.
        if (dispComponent.magnitude > 0.01)
          fridge.setPosition(fridge.getPosition.add(
                             dispComponent.unit.multiply(0.2)))
      }
      
      // charge!
      val secondDir = (
        if (Math.abs(initialDispl.x) > Math.abs(initialDispl.y)) 
          new Vec2D(initialDispl.x, 0) 
        else 
          new Vec2D(0, initialDispl.y) ).unit
      fridge.setDirectionFacing(secondDir.nearestCardinalDirection)
      val maxSpeed = 0.50
      var speed = 0.0
      playSound("quiet_whoosh")
      fridge.sendMessage("attack_sword")
      fridge.sendMessage("thrust")
      while (!isOutsideScene(1, fridge.getPosition)) {
        // Speed grows 0.05 per frame, reaching 0.5 after ten frames.
        speed = Math.min(maxSpeed, speed + 0.05)
        fridge.setPosition(fridge.getPosition.add(secondDir.multiply(speed)))
        nextFrame
      }
      fridge.sendMessage("reset_actions")
      
      // reset for next attack
      fridge.setPosition(new Vec2D(5.5, getScene.getHeight + 1.0))
      sleep(500)
      moveMob(fridge, Direction.N, 4)
    }
    
    def fakeGameOver(): Unit @cps[Unit] = {
      val fl = new FadeLayer(getEngine, -1, 0x222, 1.0)
      fl.setOverlay(false)
      val menu = new FakeSaveMenuLayer(getEngine, this, Kind.DEATH)
      fl.followedBy(menu)
      getEngine.pushLayer(fl)
      nextFrame
      
      getPlayerData.setForceGlitch(true)
      sleepTicks(100)
      menu.setTransparent(true)
      val fridge = startNPC(classOf[FridgeNPC])
      fridge.setPosition(new Vec2D(4.75, 3.5))
      if (firstFakeSave) {
        sleepTicks(50)
        menu.move(1)
        sleepTicks(50)
        menu.move(1)
        // Keeps moving until the selection wraps around to 0.
        while (menu.getSelection != 0) {
          sleepTicks(10)
          menu.move(1)
        }
        firstFakeSave = false
      } else cpsPass
      
      sleepTicks(100)
      menu.sfxConfirm
      getEngine.popLayer(menu)
      getPlayerData.setForceGlitch(false)
      
      fridge.setPosition(new Vec2D(5.5, getScene.getHeight + 1))
      moveMob(fridge, Direction.N, 4)
    }
    
    while (true) {
      val fridge = findMob("fridge").map(_.asInstanceOf[NPCMob])
      // No fridge mob means it left the scene, so a fake game-over runs and respawns it.
      if (fridge.isEmpty) fakeGameOver() else fridgeAttack(fridge.get)
    }
  }
  
}
