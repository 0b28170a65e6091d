/* Stand-in for the engine's string table (assets.Strings). No game text is here: a key reads as
 * itself, with its arguments in brackets, and a sequence as that one line. */
package assets

import scala.annotation.varargs

object Strings {
  @varargs def get(key: String, args: Any*): String =
    if (args.isEmpty) key else args.mkString(key + "(", ", ", ")")

  def getSequence(key: String): Array[String] = Array(key)

  /** A format (not a key) with its `${0}`, `${1}`... filled from the arguments. */
  @varargs def format(fmt: String, args: Any*): String =
    args.indices.foldLeft(fmt)((s, i) => s.replace("${" + i + "}", String.valueOf(args(i))))
}
