/* Stand-in for the engine's mob logic (a mob's movement rules): a step moves the mob. */
package net.bytten.inceptus.logic.mob

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.Mob

class MobLogic {
  var physicalMovement = false
  def stepBy(mob: Mob, scene: Scene, world: IWorld, step: Vec2D): Unit = mob.setPosition(mob.getPosition.add(step))
}
