/* Stand-in for the engine's dungeon name generator. No game text: the name is a string key with
 * the theme and a number drawn from the seed. */
package net.bytten.inceptus.generator.dungeon

import assets.Strings

class DungeonNameGenerator(random: java.util.Random, themeId: String) {
  def generate: String = Strings.get("generator/dungeon:name", themeId, random.nextInt(100))
}
