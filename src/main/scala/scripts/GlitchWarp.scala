/*
 * Waits frame by frame until a player stands in the attached block's cell, then freezes the world,
 * lifts every player and teleports to the target named by the first argument.
 */
package scripts

import scala.collection.JavaConversions.collectionAsScalaIterable
import scala.util.continuations._
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

class GlitchWarp extends AdvancedScript[Block] {

  def warpTarget = arg[String](0)

  override def run() = {
    var done = false

    while (!done) {
      if (getSteppingPlayer().isDefined) {
        warp()
        done = true
      } else
        // cpsPass keeps the else branch in continuation form so that both branches match and the
        // loop can suspend on nextFrame.
        cpsPass

      nextFrame()
    }
  }

  def warp(): Unit @cpsParam[Unit, Unit] = withWorldFrozen {
    nextFrame()
    playSound("head_respawn")

    var lowestYZ = 0.0

    // Lift every player each frame until all of them are high enough
    while (lowestYZ > -2) {
      // Reset high each frame so the minimum of Y minus Z is recomputed; the loop stops once any
      // one player's value reaches -2 or lower.
      lowestYZ = 999.0
      for (pm <- getScene().getPlayerMobs()) {
        pm.setZ(pm.getZ() + pm.getJumpVelocity())
        lowestYZ = math.min(lowestYZ, pm.getY() - pm.getZ())
      }
      nextFrame()
    }

    teleport(warpTarget)
  }

  def getSteppingPlayer() = getScene().getPlayerMobs.find(
    _.getPosition().floor() == getAttachedToPosition.floor())
}
