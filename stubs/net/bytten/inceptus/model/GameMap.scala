/* Stand-in for the engine's generated map: its size in scenes (from its map file's width and
 * height, 1 by 1 without them). */
package net.bytten.inceptus.model

class GameMap(val id: String, width: Int, height: Int) {
  def getWidth(): Int = width
  def getHeight(): Int = height
}
