/* Stand-in for the engine's NPC logic, written from the scripts' calls: in state 1 an NPC with a
 * pathing callback walks a step of its speed a frame towards the callback's target (straight: the
 * scenes here are blank) until the callback says it has arrived; then it is in state 0. State -1
 * is dying: after its death animation (DeathFrames) the NPC is gone from the scene. */
package net.bytten.inceptus.logic.mob

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Mob

class NPCMobLogic extends MobLogic {
  private var callback: NPCMobLogic.IPathingCallback = null
  def setPathingCallback(c: NPCMobLogic.IPathingCallback): Unit = callback = c

  private var dyingFrames = 0
  def tick(m: Mob): Unit = if (m.getState == -1) {
    dyingFrames += 1
    if (dyingFrames >= NPCMobLogic.DeathFrames && m.scene != null) m.scene.removeMob(m)
  } else if (callback != null && m.getState == 1) {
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
  val DeathFrames = 30
  trait IPathingCallback {
    def getTarget: Vec2D
    def hasArrived: Boolean
    def onArrival(): Unit
  }
}
