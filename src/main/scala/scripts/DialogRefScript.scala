/*
 * Shows dialog for each key argument in order, displaying every line of the sequence that Strings
 * returns for that key.
 */
package scripts
import net.bytten.inceptus.model._
import net.bytten.inceptus.scripting._
import assets.Strings

/*
 * Args:
 * 0..n Dialog keys
 */
class DialogRefScript[AttachedT <: GameObject]() extends AdvancedScript[AttachedT] {
  override def run() = {
    for (i <- 0 until args.length)
      for (line <- Strings.getSequence(arg[String](i)))
        showText(line)
  }
}
