/* Stand-in for the engine's game objects (scenes, blocks, mobs). */
package net.bytten.inceptus.model

import net.bytten.gameutil.Vec2D

abstract class GameObject extends java.io.Serializable {
  def getPosition(): Vec2D
}

object GameObject {
  /** Any game object's id: a scene's or mob's id, a block's grid position. */
  implicit class Id(val obj: GameObject) extends AnyVal {
    def id: AnyRef = obj match {
      case s: Scene => s.id
      case b: block.Block => b.id
      case m: mob.Mob => m.id
    }
  }
}
