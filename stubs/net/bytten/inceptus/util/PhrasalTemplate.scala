/* Stand-in for the engine's phrase templates: a JSON file mapping each symbol to its alternatives;
 * "{SYMBOL}" in an alternative is expanded in turn, each choice drawn with the given Random. */
package net.bytten.inceptus.util

import java.util.Random
import assets.Assets
import net.bytten.assets.JSONLoader

class PhrasalTemplate(path: String, r: Random) {
  private val json = Assets.getInstance.getLoader(classOf[JSONLoader]).get(path)

  def generateKey(symbol: String): String = {
    val alts = json.getArray(symbol)
    "\\{([A-Z_]+)\\}".r.replaceAllIn(alts(r.nextInt(alts.length)).asString,
      m => java.util.regex.Matcher.quoteReplacement(generateKey(m.group(1))))
  }
}
