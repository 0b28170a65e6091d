/*
 * Drives a homing bolt NPC that starts aimed at the player and, each frame, turns slightly toward
 * the player and steps along its heading. The behavior tree wraps this movement in checks for a
 * HurtMessage, for the player coming within the configured explodeDistance, and for leaving the
 * scene, then explodes.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior.{Repeater, Sequence}

class HattieBolt extends AdvancedNPCScript(Some("/sprites/boss/hatasiah/bolt.parts.json")) {
  
  override
  def initNPC() {
    super.initNPC()
    npc.setBaseSpeed(0.225)
  }
  
  def initialVector = if (getArgs.size > 0) arg[Vec2D](0) else new Vec2D(1, 0)
  
  def behaviorTree = {
    import net.bytten.inceptus.scripting.behavior._
    // This local heading points from the bolt to the player when the tree is built, and shadows
    // the method of the same name.
    val initialVector = getPlayerMob.getPosition.subtract(position)
    val playerDirection = new Slot(new Vec2D(0, 0))
    val movementDirection = new Slot(initialVector.unit)
    
    // Each frame the heading becomes (old * 15 + player) / 16, so 15/16 of the old heading plus
    // 1/16 of the player direction, then renormalised.
    val lerpFactor = 0.0625
    
    // Explode runs only after the guarded homing branch ends, and leaving the scene runs Kill
    // first.
    new Sequence(
      new Dynamic(ReceivedMessage { case _: HurtMessage => },
        () => position.distanceTo(getPlayerMob.getPosition) < config.getDouble("explodeDistance"),
      new Dynamic(new Sequence(IsOutsideScene(RSlot(3.0)), Kill()),
      new Repeater(
      new Sequence(
        GetPlayerDirection(playerDirection),
        {
          // Blend the current heading toward the player's direction
          movementDirection := (
              movementDirection.multiply(1/lerpFactor - 1).
              add(playerDirection)
            ).multiply(lerpFactor).unit
        },
        Step(movementDirection)
    )))),
      Explode()
    )
  }
  
}
