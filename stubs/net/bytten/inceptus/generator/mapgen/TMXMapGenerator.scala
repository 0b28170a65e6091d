/* Stand-in for the engine's TMX map generator: a generated map is a set of blank scenes; its map
 * file, if there is one in plainest form, names the NPCs of each scene (no art; see IWorld). */
package net.bytten.inceptus.generator.mapgen

object TMXMapGenerator {
  /** Generates the map now. */
  def putBlueprint(world: net.bytten.inceptus.IWorld, mapId: String, res: String, args: Array[String], seed: Long): Unit =
    world.generateMap(mapId, res)

  def deferBlueprint(mapId: String, tmxPath: String, args: Array[String], seed: Long): DeferredBlueprint =
    new DeferredBlueprint(mapId, tmxPath)
}
