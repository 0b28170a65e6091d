/* Stand-in for the engine's map generator from map files: a generated map is a set of blank
 * scenes; its map file (a json under /tmx/maps, plainest form) lists each scene's NPCs (see IWorld). */
package net.bytten.inceptus.generator.mapgen

import net.bytten.inceptus.IWorld

object TMXMapGenerator {
  /** What is needed to generate a map when the player first goes there. */
  class Blueprint(val mapId: String, val res: String, val args: Array[String], val seed: Long) {
    def put(world: IWorld): Unit = putBlueprint(world, mapId, res, args, seed)
  }

  /** Makes the map from the map file (once); its scenes are made as the player enters them. */
  def putBlueprint(world: IWorld, mapId: String, res: String, args: Array[String], seed: Long): Unit =
    if (!world.hasBlueprint(mapId)) {
      world.putBlueprint(mapId, res)
      world.engine.print("generate", mapId + " from " + res)
    }

  def deferBlueprint(mapId: String, res: String, args: Array[String], seed: Long): Blueprint =
    new Blueprint(mapId, res, args, seed)
}
