/*
 * Drives a homing projectile that steers toward the player and blows up. Each pass of the inner
 * repeater reads the player's direction, bends the heading partway toward it and steps once. That
 * chase sits in a Dynamic node with a hurt-message check and a test against the config value
 * explodeDistance. After it, the mob sets the burst state, waits for the animation and explodes.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.scripting.AdvancedNPCScript

class Bubble extends AdvancedNPCScript(
    Some("/sprites/boss/crabaddon/bubble.parts.json")) {

  override def initNPC() {
    super.initNPC()

    npc.setBaseSpeed(0.225)
    npc.setCustomDrop(ItemRegistry.generate("ARROW"))
  }

  def initialVector = if (getArgs.size > 0) arg[Vec2D](0) else new Vec2D(1.0, 0.0)

  override def behaviorTree = {
    val playerDirection = new Slot(new Vec2D(0.0, 0.0))
    val movementDirection = new Slot(initialVector.unit)
    // With 0.1, heading (1,0) and player direction (0,1), the blend gives (0.9, 0.1) and
    // normalizes to about (0.994, 0.110).
    val lerpFactor = 0.1
    new Sequence(
      new Dynamic(
        ReceivedMessage { case h: HurtMessage => },
        () => position.distanceTo(getPlayerMob.getPosition) < config.getDouble("explodeDistance"),
        new Repeater(new Sequence(
          GetPlayerDirection(playerDirection),
          // Blend the current heading toward the player's direction
          () => movementDirection := movementDirection.multiply(1.0/lerpFactor - 1)
              .add(playerDirection).multiply(lerpFactor).unit,
          Step(movementDirection)
        ))
      ),
      SetState("body" -> "burst"),
      WaitForAnimation("body"),
      Explode()
    )
  }

}
