/* Stand-in for the engine's biomes: a registry of biome ids from /data/biomes.json. */
package net.bytten.inceptus.generator

import net.bytten.assets.AbstractRegistry
import net.bytten.json.JSON

class Biome(val id: String)

class BiomeRegistry extends AbstractRegistry[Biome]("/data/biomes.json") {
  def make(id: String, j: JSON): Biome = new Biome(id)
}
