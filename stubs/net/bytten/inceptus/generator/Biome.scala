/* Stand-in for the engine's biomes, a registry filled from /data/biomes.json: an unknown id is an
 * error. */
package net.bytten.inceptus.generator

import assets.Assets
import net.bytten.assets.{AbstractRegistry, JSONLoader}

class Biome(val id: String)

class BiomeRegistry extends AbstractRegistry[Biome] {
  def get(id: String): Biome = {
    if (!Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/biomes.json").has(id))
      throw new IllegalArgumentException("no such biome: " + id)
    new Biome(id)
  }
}
