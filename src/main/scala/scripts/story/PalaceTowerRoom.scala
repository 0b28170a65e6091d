/*
 * A scene script whose run clears the scene link in each cardinal direction, leaving the tower
 * room with no linked exits.
 */
package scripts.story

import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam
import scripts.story.misc.Story

class PalaceTowerRoom extends AdvancedScript[Scene] with Story {

  // Remove every exit link from the tower room
  def run(): Unit @cpsParam[Unit, Unit] = {
    for (d <- Direction.CARDINALS) {
      // A null target detaches the link for direction d.
      getScene.setSceneLink(d, null, false)
    }
  }
}
