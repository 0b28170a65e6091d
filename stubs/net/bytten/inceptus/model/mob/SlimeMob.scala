/* Stand-in for the engine's slime monster, written from the scripts' calls: an evil mob that
 * walks to the target it is given (a step of its speed a frame); nothing else is simulated. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.Vec2D

class SlimeMob(id: String) extends Mob(id) {
  tags.add("slime")
  alignment = Mob.Alignment.EVIL
  private var moveTarget: Vec2D = null
  def setMoveTarget(t: Vec2D): Unit = moveTarget = t

  override def tick(): Unit = {
    super.tick()
    if (moveTarget != null) {
      val d = moveTarget.subtract(position)
      if (d.magnitude <= getSpeed) { position = moveTarget; moveTarget = null }
      else position = position.add(d.unit.multiply(getSpeed))
    }
  }
}
