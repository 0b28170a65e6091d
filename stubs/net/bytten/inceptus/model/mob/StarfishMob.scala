/* Stand-in for the engine's starfish bullet, written from the scripts' calls: an evil mob that
 * flies the way it is aimed at its speed and is gone once well outside the scene. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.Vec2D

class StarfishMob(id: String) extends Mob(id) {
  tags.add("starfish")
  alignment = Mob.Alignment.EVIL
  baseSpeed = 0.125
  def setVectorDirection(d: Vec2D): Unit = velocity = d.unit.multiply(getSpeed)

  override def tick(): Unit = {
    super.tick()
    if (scene != null && (position.x < -2 || position.y < -2 || position.x > scene.getWidth + 2 ||
      position.y > scene.getHeight + 2)) scene.removeMob(id)
  }
}
