/*
 * Sets the current scene's music to the id passed as the script's first argument.
 */
package scripts

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._

class SetMusic extends AdvancedScript[GameObject] {
  override def run(): Unit @cps[Unit] = {
    getScene().setMusic(arg[String](0))
  }
}
