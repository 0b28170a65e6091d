/* Stand-in for the engine's dungeon name generator. No game text: the name is a key made of the
 * theme and a number drawn from the seed. */
package net.bytten.inceptus.generator.dungeon

import java.util.Random

class DungeonNameGenerator(r: Random, themeId: String) {
  def generate: String = "dungeon-names:" + themeId + "/" + r.nextInt(100)
}
