/*
 * Plays a one-off cutscene while the player is frozen: face a fixed spot, pause, show two dialogue
 * lines, then set the flag that skips later runs.
 */
package scripts.story

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations.cpsParam

import scripts.story.misc.Story

class CryptCutscene extends AdvancedScript[Block] with Story {

  override def run(): Unit @cpsParam[Unit, Unit] = {

    // The scene only plays once
    if (questFlag("doneCryptScene")) ()
    else withPlayerFrozen {
      // Unit vector toward the spot; only its nearest cardinal direction is used.
      val dir = new Vec2D(7, 3.5).subtract(getPlayerMob.getPosition).unit
      getPlayerMob.setDirectionFacing(dir.nearestCardinalDirection)

      sleep(500)

      val d = dialogue("/dialogue/lenna.json")

      d.sayRef("story/palace:cryptLenna/0")
      d.sayRef("story/palace:cryptLenna/1")

      setQuestFlag("doneCryptScene", true)
    }
  }
}
