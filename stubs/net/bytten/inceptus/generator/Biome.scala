/* Stand-in for the engine's biomes, filled from /data/biomes.json: an id and its config. */
package net.bytten.inceptus.generator

import net.bytten.assets.AbstractRegistry
import net.bytten.json.JSON

class Biome(val id: String, val config: JSON)

class BiomeRegistry extends AbstractRegistry[Biome]("/data/biomes.json") {
  protected def make(id: String, config: JSON) = new Biome(id, config)
}
