/* Stand-in for the engine's world persistence: the world's own vars (save file version, dungeon
 * blueprints), each a JSON value. */
package net.bytten.inceptus.persist

import net.bytten.inceptus.IWorld
import net.bytten.json.JSON

class WorldPersist(world: IWorld) extends Persist(Persist.Kind.WORLD, world) {
  def getVar(name: String): WorldPersist.Var = Option(getValue("var:" + name)).map(v => new WorldPersist.Var(v.asInstanceOf[JSON])).orNull
  def setVar(name: String, value: JSON): Unit = setValue("var:" + name, value)
  def getString(name: String): String = Option(getVar(name)).map(_.getValue.asString).orNull
}

object WorldPersist {
  class Var(value: JSON) { def getValue: JSON = value }
}
