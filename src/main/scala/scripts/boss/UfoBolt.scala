/*
 * Bolt that chases the player: each Follow steers for one second toward the player direction taken
 * at its start. After two rounds the body turns "slower", after turnLimit rounds "vulnerable";
 * being hurt then kills it, and an extra Follow is followed by a straight flight ended after one
 * second or off-scene.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._

class UfoBolt extends AdvancedNPCScript(
        spriteDef = Some("/sprites/boss/tentaluchus/bolt.parts.json")) {
  override def initNPC() = {
    super.initNPC()
    npc.setCustomDrop(ItemRegistry.generate("BOMB_AMMO"))
  }

  /**
   * The first argument, or 8, is the total number of Follow rounds: with 8, two run before
   * "slower" and six after; with 1, one runs and none after.
   */
  def turnLimit = if (getArgs.size > 0) arg[Int](0) else 8

  def behaviorTree = {
    val playerDirection = new Slot(new Vec2D(0,0))
    val movementDirection = new Slot(new Vec2D(0,0))
    val lerpFactor = 0.5

    // Steers the movement direction towards the player for one second
    def Follow: Action =
      // With factor f this gives the unit vector of (1-f)·movement + f·player; at 0.5, movement
      // (1,0) and player (0,1) become (0.707, 0.707).
      Sequence(
        GetPlayerDirection(playerDirection),
        ParallelUntilSuccess(
          Sleep(1000),
          new Repeater(Sequence(
            movementDirection :=
              movementDirection.multiply((1/lerpFactor)-1).add(playerDirection)
                .multiply(lerpFactor).unit,
            Step(movementDirection))))
      )

    new Sequence(
      GetPlayerDirection(movementDirection),
      new RepeatN(math.min(turnLimit, 2), Follow),
      SetState("body" -> "slower"),
      new RepeatN(turnLimit - math.min(turnLimit, 2), Follow),
      SetState("body" -> "vulnerable"),
      Dynamic(
        Sequence(
          ReceivedMessage { case _: HurtMessage => },
          Kill()
        ),
        Sequence(
          Follow,
          ParallelForever(
            Sequence(
              Sleep(1000),
              Kill()
            ),
            Sequence(
              IsOutsideScene(3.0),
              Kill()
            ),
            Step(movementDirection)
          )
        )
      )
    )
  }
}
