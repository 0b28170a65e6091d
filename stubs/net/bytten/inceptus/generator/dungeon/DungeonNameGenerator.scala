/* Stand-in for the engine's dungeon name generator: no game text, the name is built from the
 * theme id and the seed's first draw. */
package net.bytten.inceptus.generator.dungeon

class DungeonNameGenerator(r: java.util.Random, themeId: String) {
  def generate: String = themeId + "-" + r.nextInt(1000)
}
