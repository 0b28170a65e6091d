/* Stand-in for the engine's deferred map blueprint: applied to the world, it generates the map
 * (a set of blank scenes) unless it exists. */
package net.bytten.inceptus.generator.mapgen

import net.bytten.inceptus.IWorld

class DeferredBlueprint(val mapId: String, val source: String) extends (IWorld => Unit) {
  def apply(world: IWorld): Unit = world.generateMap(mapId, source)
}
