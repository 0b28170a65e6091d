/* Stand-in for the engine's NPC logic, written from the scripts' calls: in state 1 an NPC with a
 * pathing callback walks a step of its speed a frame towards the callback's target (straight: the
 * scenes here are blank) until the callback says it has arrived; then it is in state 0. A dying
 * NPC (state -1) does not walk. */
package net.bytten.inceptus.logic.mob

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Mob

class NPCMobLogic extends MobLogic {
  private var callback: NPCMobLogic.IPathingCallback = null
  def setPathingCallback(c: NPCMobLogic.IPathingCallback): Unit = callback = c

  def tick(m: Mob): Unit = if (callback != null && m.getState == 1) {
    if (callback.hasArrived) { m.setState(0); callback.onArrival() }
    else {
      val d = callback.getTarget.subtract(m.getPosition)
      if (d.magnitude > 0) {
        m.setDirectionFacing(d.nearestCardinalDirection)
        m.setPosition(m.getPosition.add(d.unit.multiply(math.min(m.getSpeed, d.magnitude))))
      }
    }
  }
}

object NPCMobLogic {
  trait IPathingCallback {
    def getTarget: Vec2D
    def hasArrived: Boolean
    def onArrival(): Unit
  }
}
