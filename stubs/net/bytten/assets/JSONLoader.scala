/* Stand-in for the engine's JSON asset loader: reads a data file from the classpath. An unknown
 * path is an error. */
package net.bytten.assets

import net.bytten.json.JSON

class JSONLoader {
  private val cache = scala.collection.mutable.Map[String, JSON]()

  def get(path: String): JSON = cache.getOrElseUpdate(path, {
    val in = getClass.getResourceAsStream(path)
    if (in == null) throw new IllegalArgumentException("no such data file: " + path)
    try JSON.parse(scala.io.Source.fromInputStream(in, "UTF-8").mkString) finally in.close()
  })
}
