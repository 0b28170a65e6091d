/* Stand-in for the engine's item: an id from the item list and its config there. */
package net.bytten.inceptus.item

import net.bytten.json.JSON

class GameItem(val id: String, config: JSON) {
  def getConfig: JSON = config
  def getName: String = if (config.has("name")) config.getString("name") else id
  def getModifiedName: String = getName
  def getCategory: String = if (config.has("category")) config.getString("category") else null
  def isImportant: Boolean = config.getBoolean("important", false)
  override def clone(): GameItem = new GameItem(id, config)
  override def equals(o: Any): Boolean = o match {
    case i: GameItem => i.id == id
    case _ => false
  }
  override def hashCode: Int = id.hashCode
  override def toString: String = id
}
