/* Stand-in for the engine's atlas drawer (a picture of a generated map), written from the scripts'
 * calls: no art, so it draws nothing; its size is one pixel a scene of the map. */
package net.bytten.inceptus.frontend.world

import net.bytten.gameutil.Vec2I
import net.bytten.inceptus.frontend.view.ViewDrawer
import net.bytten.inceptus.model.GameMap

class AtlasDrawer(vd: ViewDrawer, map: GameMap) {
  def getSize(): Vec2I = new Vec2I(map.getWidth, map.getHeight)
  def draw(g: java.awt.Graphics2D, b: Boolean): Unit = {}
}
