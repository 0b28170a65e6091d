/*
 * Waits until the icicle is grounded, resets the floor block at its position, plays an ice clink
 * and then ends the icicle with Kill.
 */
package scripts.boss

import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._

class SantaIcicle extends AdvancedNPCScript(
  Some("/sprites/boss/santaquiel/icicle.parts.json")) {

  def behaviorTree: Sequence =
    Sequence(
      RepeatUntilSuccess(Grounded()),
      {
        val b = getScene.getBlockBounded(position.floor)
        // The block is reset only when it is floor.
        if (b.isFloor)
          b.reset(84)
      },
      PlaySound("ice_clink"),
      Kill()
    )
}
