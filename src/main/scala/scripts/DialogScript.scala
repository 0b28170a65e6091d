/*
 * Displays each string argument as its own dialog line, in argument order.
 */
package scripts
import net.bytten.inceptus.model._
import net.bytten.inceptus.scripting._

/*
 * Args:
 * 0..n Dialog lines
 */
class DialogScript[AttachedT <: GameObject]() extends AdvancedScript[AttachedT] {
  override def run() = {
    for (i <- 0 until args.length)
      showText(arg[String](i))
  }
}
