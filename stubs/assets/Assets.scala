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
}
