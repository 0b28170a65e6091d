/* Stand-in for the engine's lasso, written from the scripts' calls: thrown by a mob, it flies out
 * in the thrower's direction up to its config's `length` and comes back; back at the thrower it is
 * gone and the thrower's state (7 while throwing) is 0 again. */
package net.bytten.inceptus.model.mob

import net.bytten.json.JSON

class LassoMob(id: String, val owner: Mob, config: JSON) extends Mob(id) {
  tags.add("lasso")
  private val dir = owner.getDirectionFacing.toVec2D
  private val length = config.getDouble("length", 3)
  private var out = 0.0
  private var returning = false

  override def tick(): Unit = {
    super.tick()
    out += (if (returning) -LassoMob.Speed else LassoMob.Speed)
    if (out >= length) returning = true
    setPosition(owner.getPosition.add(dir.multiply(math.max(out, 0))))
    if (returning && out <= 0 && scene != null) {
      scene.removeMob(id)
      if (owner.getState == 7) owner.setState(0)
    }
  }
}

object LassoMob {
  val Speed = 0.25
}
