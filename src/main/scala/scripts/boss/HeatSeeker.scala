/*
 * Drives an NPC that steers toward the player with a gradual turn and explodes after being hurt or
 * once it is within the configured "explodeDistance" of the player. The two slots persist across
 * tree ticks, holding the latest player direction and the smoothed heading.
 */
package scripts.boss

import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.scripting.behavior._

class HeatSeeker extends AdvancedNPCScript(Some("/sprites/boss/placeholder/heatseeker.parts.json")) {

  override def behaviorTree = {
    val playerDirection = new Slot(new Vec2D(0,0))
    val movementDirection = new Slot(new Vec2D(0,1))
    // Each step keeps 7/8 of the old heading and adds 1/8 of the player direction, then
    // normalizes; heading (0,1) toward player (1,0) gives (0.125,0.875), about (0.14,0.99) after
    // unit.
    val lerpFactor = 0.125

    new Dynamic(
      new Sequence(
        ReceivedMessage { case _: NPCMob.HurtMessage => },
        Damaged(),
        Dying(),
        Sleep(RSlot(500)),
        Explode()
      ),
      new Sequence(
        boolFuncToAction2(position.distanceTo(getPlayerMob.getPosition) <
          config.getDouble("explodeDistance")),
        Explode()
      ),
      new Repeater(
        new Sequence(
          GetPlayerDirection(playerDirection),
          // blend the current heading toward the player's direction
          movementDirection := movementDirection.multiply(1 / lerpFactor - 1).add(playerDirection).multiply(lerpFactor).unit,
          Step(movementDirection),
          new Selector(Success)
        )
      )
    )
  }
}
