/*
 * Places scene actors for the room given as the script's first argument, based on the goldilocks
 * quest's state. While the quest runs, room 2 past progress 2 gets a bun and other rooms start a
 * Goldilocks NPC after a wait. Otherwise only room 0 is filled: the bear family, plus a guard
 * before the quest starts.
 */
package scripts.minigame

import scala.util.continuations._

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.AdvancedScript

import scripts.story.misc.Story

class StealthScene extends AdvancedScript[Scene] with Story {

  def room: Integer = arg[Int](0)

  def goldilocksQuest = getQuest("goldilocks")
  
  /**
   * In-progress is checked first, then complete; any other quest state counts as not started.
   */
  def run(): Unit @cps[Unit] = {
    if (goldilocksQuest.isInProgress) {
      runStealth()
    } else if (goldilocksQuest.isComplete) {
      runComplete()
    } else {
      runNotStarted()
    }
  }
  
  def runStealth(): Unit @cps[Unit] = {
    // Both tests must hold; room 2 at progress 2 or below falls through to the Goldilocks branch.
    if (room == 2 && goldilocksProgress > 2) {
      val bun = Stealth.createBun(getScene())
      bun.setPosition(new Vec2D(10.5,5))
    } else {
      if (room == 0)
        sleep(2000)
      else
        nextFrame
      startNPC(classOf[GoldilocksNPC], room)
      // cpsPass gives this branch a CPS-typed Unit result, so the if/else type-checks under the
      // continuations plugin.
      cpsPass
    }
  }
  
  def runNotStarted(): Unit @cps[Unit] = {
    if (room == 0) {
      val fatherBear = startNPC(classOf[FatherBearNPC])
      fatherBear.setPosition(new Vec2D(9.5,3.5))
      val motherBear = startNPC(classOf[MotherBearNPC])
      motherBear.setPosition(new Vec2D(10.5,3.5))
      val babyBear = startNPC(classOf[BabyBearNPC])
      babyBear.setPosition(new Vec2D(13.5,2.5))
      babyBear.setDirectionFacing(Direction.W)
      
      val guard = startNPC(classOf[GuardNPC])
      guard.setPosition(new Vec2D(10,5.5))
      guard.setDirectionFacing(Direction.N)
    }
  }
  
  def runComplete(): Unit @cps[Unit] = {
    if (room == 0) {
      val fatherBear = startNPC(classOf[FatherBearNPC])
      fatherBear.setPosition(new Vec2D(9.5,3.5))
      val motherBear = startNPC(classOf[MotherBearNPC])
      motherBear.setPosition(new Vec2D(10.5,3.5))
      val babyBear = startNPC(classOf[BabyBearNPC])
      babyBear.setPosition(new Vec2D(13.5,2.5))
      babyBear.setDirectionFacing(Direction.W)
    }
  }
}
