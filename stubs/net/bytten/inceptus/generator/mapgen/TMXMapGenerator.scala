/* Stand-in for the engine's TMX map generator: the map file is named, not read (no art). */
package net.bytten.inceptus.generator.mapgen

object TMXMapGenerator {
  def deferBlueprint(mapId: String, tmxPath: String, args: Array[String], seed: Long): DeferredBlueprint =
    new DeferredBlueprint(mapId, tmxPath)
}
