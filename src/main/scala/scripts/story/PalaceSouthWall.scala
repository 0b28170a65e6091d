/*
 * Setting the palaceOpen quest flag here makes PalaceExterior skip its guard setup.
 */
package scripts.story

import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._
import scripts.story.misc.Story

class PalaceSouthWall extends AdvancedScript[Scene] with Story {
  override def run() = {
    setQuestFlag("palaceOpen", true)
  }
}
