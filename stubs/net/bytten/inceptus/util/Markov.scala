/* Stand-in for the engine's Markov name generator: a letter chain (two letters of context) learnt
 * from a word list `<names><name>...</name></names>`, drawing with the given Random. */
package net.bytten.inceptus.util

import java.util.Random
import scala.collection.mutable

class Markov(path: String) {
  private var rand = new Random
  private var minLength = 1
  private var maxLength = 20
  private var capitalize = false
  private val next = mutable.LinkedHashMap[String, mutable.ArrayBuffer[Char]]()

  def setRand(r: Random): Unit = rand = r
  def setMinLength(n: Int): Unit = minLength = n
  def setMaxLength(n: Int): Unit = maxLength = n
  def setCapitalize(c: Boolean): Unit = capitalize = c

  def load(): Unit = {
    val in = getClass.getResourceAsStream(path)
    if (in == null) throw new IllegalArgumentException("no such data file: " + path)
    val names = try javax.xml.parsers.DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(in)
      .getElementsByTagName("name") finally in.close()
    val words = (0 until names.getLength).map(i => names.item(i).getTextContent.trim.toLowerCase)
    // "^^" starts a word and "$" ends it.
    for (w <- words; s = "^^" + w + "$"; i <- 2 until s.length)
      next.getOrElseUpdate(s.substring(i - 2, i), mutable.ArrayBuffer()) += s(i)
  }

  def generate(): String = {
    var word = ""
    do {
      val sb = new StringBuilder("^^")
      var done = false
      while (!done) {
        val opts = next(sb.substring(sb.length - 2))
        val c = opts(rand.nextInt(opts.size))
        if (c == '$' || sb.length - 2 >= maxLength) done = true else sb += c
      }
      word = sb.substring(2)
    } while (word.length < minLength)
    if (capitalize) word.capitalize else word
  }
}
