/* Stand-in for the engine's game objects (scenes, blocks, mobs). */
package net.bytten.inceptus.model

import net.bytten.gameutil.Vec2D

abstract class GameObject {
  def getPosition(): Vec2D
}
