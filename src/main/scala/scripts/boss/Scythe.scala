/*
 * Thrown scythe: starts moving along +y, flies to the player's position, flies back to delvin,
 * sends it Returned and kills itself. Each FlyTo turns the velocity partly toward the target; that
 * share starts at 0.2 and, after 500 ms, climbs by 0.05 per repeat to 1.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.scripting.behavior._

object Scythe {
  case object Returned
}
class Scythe extends AdvancedNPCScript(
    spriteDef = Some("/sprites/boss/delvin/scythe.parts.json")) {

  import Scythe._

  def delvin = findMob("delvin").get.asInstanceOf[NPCMob]

  val speed = 320.0 / 1024

  val initialVel = new Vec2D(0, speed)

  def vel = npc.getPhysics.velocity
  def vel_=(v: Vec2D) = npc.setPhysics(npc.getPhysics.setVelocity(v))

  override def initNPC() = {
    super.initNPC()
    npc.setOnSceneLoad(null)
  }

  def angleDiff(a: Vec2D, b: Vec2D) =
    a.angleTo(b)

  def FlyTo(target: RSlot[Vec2D]): Action = {
    val lerp = new Slot(0.0)
    // Steering strength starts low and ramps up to 1.0 after a short delay
    ParallelUntilSuccess(
      Sequence(
        Sleep(500),
        new Repeater(lerp := math.min(1.0, lerp + 0.05))),
      Sequence(
        lerp := 0.2,
        new RepeatUntilSuccess(() => {
          val targetDisp = target.subtract(position)
          // The velocity turns by the lerp share of the angle to the target: with lerp 0.2 and the
          // target 90 degrees off, it rotates 18 degrees.
          vel = vel.rotate(angleDiff(vel, targetDisp) * lerp.get)
          // Within one step's travel the scythe snaps onto the target and the action succeeds.
          if ((target distanceTo position) <= speed) {
            position = target

            true
          }
          else false
        })))
  }

  def behaviorTree = {
    val target = new Slot(Vec2D.ZERO)
    new Sequence(
      vel = initialVel,
      target := getPlayerMob.getPosition,
      FlyTo(target),
      FlyTo(delvin.getPosition),
      delvin.sendMessage(Returned),
      Kill())
  }
}
