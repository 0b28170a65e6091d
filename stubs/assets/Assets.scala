/* Stand-in for the engine's asset manager: one loader or registry of each class. */
package assets

class Assets {
  private val parts = scala.collection.mutable.Map[Class[_], Any]()

  private def part[T](cls: Class[T]): T =
    parts.getOrElseUpdate(cls, cls.getDeclaredConstructor().newInstance()).asInstanceOf[T]

  def getLoader[T](cls: Class[T]): T = part(cls)
  def getRegistry[T](cls: Class[T]): T = part(cls)
}

object Assets {
  private val instance = new Assets
  def getInstance(): Assets = instance

  /** A data file's location on the classpath; an unknown path is an error. */
  def getResource(path: String): java.net.URL = {
    val url = getClass.getResource(path)
    if (url == null) throw new IllegalArgumentException("no such data file: " + path)
    url
  }
}
