/* Stand-in for the engine's string table (assets.Strings). No game text is here: a key reads as
 * itself, with its arguments in brackets, and a sequence as that one line. */
package assets

import scala.annotation.varargs

object Strings {
  @varargs def get(key: String, args: Any*): String =
    if (args.isEmpty) key else args.mkString(key + "(", ", ", ")")

  def getSequence(key: String): Array[String] = Array(key)
}
