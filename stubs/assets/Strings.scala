/* Stand-in for the engine's string table (assets.Strings). No game text is here: a key reads as
 * itself, with its arguments in brackets, and a sequence as that one line. */
package assets

import scala.annotation.varargs

object Strings {
  @varargs def get(key: String, args: Any*): String =
    if (args.isEmpty) key else args.mkString(key + "(", ", ", ")")

  def getSequence(key: String): Array[String] = Array(key)

  /** One of the sequences under key, picked with r: here that one line. */
  def randomSequence(key: String, r: java.util.Random): Array[String] = Array(key)

  /** Structured entries (no text, only the flags some script reads) from /data/strings.json; a key
   * with no entry reads as the key itself, a JSON string. */
  def getJSON(key: String): net.bytten.json.JSON = {
    val data = Assets.getInstance.getLoader(classOf[net.bytten.assets.JSONLoader]).get("/data/strings.json")
    if (data.has(key)) data.get(key) else new net.bytten.json.JSON(key)
  }

  /** A structured entry, or null: none has text here. */
  def optJSON(key: String): net.bytten.json.JSON = {
    val j = getJSON(key)
    if (j.isString) null else j
  }
  /** A format (not a key) with its `${0}`, `${1}`... filled from the arguments. */
  @varargs def format(fmt: String, args: Any*): String =
    args.indices.foldLeft(fmt)((s, i) => s.replace("${" + i + "}", String.valueOf(args(i))))
}
