/* Stand-in for the engine's save file: its meta data (cheated, ending) and its saved maps. */
package net.bytten.inceptus

class SaveFile(engine: GameEngine) {
  private var meta = new SaveFile.Meta

  def getMeta: SaveFile.Meta = meta.copy()
  def setMeta(m: SaveFile.Meta): Unit = { meta = m; engine.print("save", "meta " + m) }
  def deleteMaps(): Unit = engine.print("save", "maps deleted")
}

object SaveFile {
  case class Meta(var cheated: Boolean = false, var ending: String = null) {
    override def toString: String = "cheated=" + cheated + " ending=" + ending
  }
}
