/*
 * Sets the base speed, sleeps 1000, plays a sweep sound and then steps south repeatedly, killing
 * itself once y is more than 3 past the scene height.
 */
package scripts.boss

import net.bytten.gameutil.Direction.S
import net.bytten.inceptus.scripting.behavior._

class Bull extends net.bytten.inceptus.scripting.AdvancedNPCScript(
        Some("/sprites/boss/chairman/bull.parts.json")) {

  /**
   * This is read when the sequence starts, so argument 0 must be present.
   */
  def speed = arg[java.lang.Double](0)

  override def behaviorTree =
    new Sequence(
      () => npc.setBaseSpeed(speed),
      Sleep(1000),
      PlaySound("long_sweep"),
      new Repeater(new Dynamic(
        new Sequence(
          () => position.y > getScene.getHeight + 3,
          Kill()
        ),
        StepDir(S)
      ))
    )
}
