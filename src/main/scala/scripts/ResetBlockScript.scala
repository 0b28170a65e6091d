/*
 * Calls reset(index) on the block at (x, y) in the current scene or in the scene of a named kind.
 */
package scripts

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations._

class ResetBlockScript[AttachedT <: GameObject] extends AdvancedScript[AttachedT] {
  def run(): Unit @cpsParam[Unit, Unit] = {
    // The arguments are x, y, index and an optional Kind name; for example "QUEST" selects
    // getScene(Kind.QUEST).
    assert(args.length >= 3 && args.length <= 4)
    val (x, y) = (arg[Int](0), arg[Int](1))
    val index = arg[Int](2)
    val scene =
      if (args.length == 4)
        getScene(Kind.valueOf(arg[String](3)))
      else
        getScene
    scene.getBlock(x, y).reset(index)
  }
}
