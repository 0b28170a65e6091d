/*
 * Runs a scripted encounter with the scene's skeleton-monarch mobs: after an intro line, it checks
 * once per frame whether any monarch is dying or the player is flashing red. A dying monarch
 * freezes the world, turns every monarch toward the player, removes them during a fade-out and
 * sets a quest flag. A flashing player is pushed off the scene's bottom and teleported to the
 * script's first argument.
 */
package scripts.story

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations.cpsParam

class PalaceSkeletonMonarchRoom extends AdvancedScript[Scene] {
  
  def returnTeleport = arg[String](0)

  // Members rather than locals of run: the continuations plugin's closures over these locals in
  // the loop below do not compile.
  private lazy val monarchs = findMobs("skeleton-monarch")
  private lazy val d = dialogue
  
  override def run(): Unit @cpsParam[Unit, Unit] = {
    
    // With no monarchs found, the script ends at once and shows no intro.
    if (monarchs.size > 0) {
    
      nextFrame()
      d.sayRef("story/palace:monarchs/intro")
      
      // This loop never exits; the nextFrame call makes each check run once per frame.
      while (true) {
        if (anyDying(monarchs)) {
          withWorldFrozen {
            for (mob <- monarchs) {
              mob.setState(0)
              mob.setDirectionFacing(
                  getPlayerMob.getPosition.subtract(mob.getPosition).nearestCardinalDirection)
              mob.getActions.clear()
            }
            sleep(500)
            d.sayRef("story/palace:monarchs/defeated")
            fadeOutBlocking(500)
            for (mob <- monarchs)
              // Mobs are removed while the screen is faded out.
              getScene(Kind.QUEST).removeMob(mob.id)
            setQuestFlag("skeletonMonarchsDefeated", true)
            fadeInBlocking(500)
          }
        }
        else if (getPlayerMob.isFlashingRed) {
          withWorldFrozen {
            d.sayRef("story/palace:monarchs/playerWeak")
            pushAway(getPlayerMob,0.125,0.125)
            teleport(returnTeleport)
          }
        }
        else cpsPass
        nextFrame()
      }
    }
    else cpsPass
  }
  
  // Slides the mob towards the bottom edge of the scene, speeding up each frame
  private def pushAway(mob: Mob, baseSpeed: Double, accn: Double): Unit @cpsParam[Unit, Unit] = {
    var speed = baseSpeed
    // The target is one unit below the bottom edge, so the loop stops before reaching it; with
    // speeds 0.125 and 0.125, the steps grow 0.125, 0.25, 0.375.
    val targetPos = new Vec2D(getScene.getWidth/2,getScene.getHeight+1)
    mob.setAnimated(false)
    while (mob.getPosition.y < getScene.getHeight) {
      val displ = targetPos.subtract(mob.getPosition)
      val dir = displ.unit
      mob.setPosition(mob.getPosition.add(dir.multiply(speed)))
      speed += accn
      nextFrame()
    }
  }
  
  // True if any of the mobs is in state -1 (dying)
  private def anyDying(mobs: List[Mob]): Boolean = {
    for (mob <- mobs)
      // This stops at the first match; an empty list gives false.
      if (mob.getState == -1) return true
    false
  }
}
