/*
 * A projectile that moves out from its spawn point along a rotated heading until 3.5 units away,
 * pauses two seconds, then, unless hurt by fire, aims at the player and accelerates until it
 * leaves the scene, and then removes itself.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._

class SantaHo extends AdvancedNPCScript(
  Some("/sprites/boss/santaquiel/ho.parts.json")) {

  def angle: Double = arg[java.lang.Double](0)

  def initialVector: Vec2D =
    Vec2D(0,-1).rotate(angle)

  val initialPos = Slot(Vec2D(0,0))
  val targetVector = Slot(Vec2D(0,0))
  val speed = Slot(0.0)
  def targetSpeed = npc.getSpeed*4

  def behaviorTree: Sequence = {
    // Speed closes a tenth of the remaining gap toward four times base speed each step: from 0 it
    // goes to 0.1, 0.19, then 0.271 of the target.
    Sequence(
      initialPos := position,
      RepeatUntilFailure(Sequence(
        Step(initialVector),
        position.distanceTo(initialPos.get) < 3.5
      )),
      Sleep(2000),
      Dynamic(
        ReceivedMessage {
          case hurt: HurtMessage if hurt.damageType == "fire" =>
        },
        Sequence(
          PlaySound("sweep"),
          targetVector := getPlayerMob.getPosition.subtract(position).unit,
          speed := 0.0,
          RepeatUntilFailure(Sequence(
            speed := speed + (targetSpeed - speed) * 0.1,
            StepBy(targetVector.map(_.multiply(speed.get))),
            Inverter(IsOutsideScene(3.0))
          ))
        )
      ),
      Kill()
    )
  }
}
