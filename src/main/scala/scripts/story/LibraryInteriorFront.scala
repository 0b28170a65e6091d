/*
 * A script whose run does nothing, so attaching it to any game object has no effect.
 */
package scripts.story

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript

class LibraryInteriorFront extends AdvancedScript[GameObject] {
  override def run() = {}
}
