/*
 * Drives a money-ball boss projectile that homes on the player and shrinks each time the player
 * hits it. The shared State passed as argument 0 carries its size, returning flag and
 * destroyedByPlayer flag between this script and the chairman. The main loop alternates chasing
 * the player (ToPlayer) and flying back to the chairman (ToChairman) until the ball either hits
 * the player or drops below size zero. A parallel branch keeps the body sprite matched to the
 * size. On a hit, the ball's own coin parts scatter and are pulled back to the chairman before it
 * dies; otherwise it drops real coin pickups and dies.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.{NPCMob, PhysicsComponent, PickupMob, PlayerMob}
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._
import scripts.boss.Cashmehameha.State

object Cashmehameha {
  case class State(
    chairman: NPCMob,
    var size: Int,
    var returning: Boolean,
    var destroyedByPlayer: Boolean)
}
class Cashmehameha extends AdvancedNPCScript(
    Some("/sprites/boss/chairman/money_ball.parts.json")) {

  def state = arg[State](0)
  def velocity = npc.getPhysics.velocity
  def velocity_= (v: Vec2D): Unit =
    npc.setPhysics(npc.getPhysics.setVelocity(v))

  val stageNumCoins = 2
  val endNumCoins = 8

  /**
   * Bigger balls are slower: size 0 gives 0.5, size 4 gives 0.25, and size -1 gives 0.5625.
   */
  def speed = 0.5 - 0.0625 * state.size

  val coinReturnAccn = 0.05
  val burstSpeed = 0.3
  val burstFriction = 0.05
  val dirLerp = 0.2

  def randomVelocity = {
    var dir = Vec2D.ZERO
    // Redraws until the vector is nonzero, so unit is never taken of a zero vector.
    while (dir == Vec2D.ZERO)
      dir = new Vec2D(Math.random() * 2.0 - 1.0, Math.random() * 2.0 - 1.0)
    dir.unit
  }

  def spawnCoins(count: Int) =
    for (i <- 0 until count) {
      val coin = new PickupMob(getScene.makeMobId(), ItemRegistry.generate("COIN"))
      coin.setPosition(position)
      val vel = randomVelocity.multiply(burstSpeed)
      coin.setPhysics(coin.getPhysics.setVelocity(vel)
                                     .setFriction(burstFriction))
      coin.setZVelocity(coin.getJumpVelocity)
      getScene.addMob(coin)
    }

  def ToPlayer(target: RSlot[PlayerMob], playerWasHit: Slot[Boolean]): Action =
  ParallelUntilSuccess(
    ReceivedMessage {
      case msg: HurtMessage
        if msg.sender.isInstanceOf[PlayerMob] && !msg.damageType.contains("thrust") && msg.damageType != "shield" =>
        // Marking the ball as returning turns off the hit-the-player check, and the ball is
        // knocked along the hit direction.
        state.returning = true
        state.size -= 1
        velocity = msg.direction.unit.multiply(speed)
        spawnCoins(stageNumCoins)
    }, new Sequence(
      IsOutsideScene(RSlot(2.0)),
      Kill()),
    boolFuncToAction2 {
      // Hurt player if the player is hurting or very close to us
      if ((target.takingDamage || target.getPosition.distanceTo(position) <= npc.getSpeed)
           && !state.returning) {
        // Setting the slot ends the homing loop and later sends the selector to its hit-the-player
        // branch.
        playerWasHit := true
        true
      } else false
    },
    new Failer(unitFuncToAction { () =>
      // A nearly stopped ball is given a fixed starting velocity, so the lerp below has a
      // direction to turn from.
      if (velocity.magnitude < 0.1)
        velocity = new Vec2D(0, speed)
      while (!playerWasHit) {
        val toPlayer = target.getPosition.subtract(position).unit.multiply(speed)
        // Moves velocity a fifth of the way toward the target each frame: from (0, 0.5) toward
        // (0.5, 0), it becomes (0.1, 0.4).
        velocity = velocity.add(
          toPlayer.subtract(velocity).multiply(dirLerp))
        nextFrame()
      }
    })
  )

  def ToChairman: Action = new Dynamic(
    boolFuncToAction2(!state.returning),
    new Repeater(unitFuncToAction2 {
      val toTarget = state.chairman.getPosition.subtract(position).unit.multiply(speed)
      velocity = velocity.add(toTarget.subtract(velocity).multiply(dirLerp))
    })
  )

  override def behaviorTree = {
    // The same slot is shared by ToPlayer and the outcome selector below.
    val playerWasHit = new Slot(false)
    ParallelUntilSuccess(
      new Failer(unitFuncToAction2(
        setPartStates(
          "body" -> (if (state.size >= 0) s"size${state.size}" else "destroyed"))
      )),
      new Sequence(
        new RepeatUntilFailure(new Sequence(
          ToPlayer(RSlot(getPlayerMob), playerWasHit),
          boolFuncToAction2(!playerWasHit),
          boolFuncToAction2 {
            // Size below zero means the player's hits destroyed the ball, so the loop fails into
            // the selector.
            if (state.size < 0) state.destroyedByPlayer = true
            state.size >= 0
          },
          ToChairman
        )),
        new Selector(
          new Sequence(
            boolFuncToAction2(playerWasHit.get),
            unitFuncToAction { () =>
              // Setting size to -1 switches the body part to "destroyed".
              state.size = -1

              for (i <- 0 until endNumCoins) {
                val coin = parts(s"coin$i")
                coin.state = "visible"
                coin.position = position
                val vel = randomVelocity.multiply(burstSpeed)
                coin.mob.setPhysics(coin.mob.getPhysics.setVelocity(vel)
                                                       .setFriction(burstFriction))
                coin.mob.setZVelocity(coin.mob.getJumpVelocity / 2)
              }
              var anyFar = true
              while (anyFar) {
                anyFar = false
                for (i <- 0 until endNumCoins) {
                  val coin = parts(s"coin$i")
                  // A coin keeps accelerating toward the chairman while its next-frame y stays
                  // beyond his y; otherwise it is treated as arrived.
                  if (coin.position.y + coin.mob.getPhysics.velocity.y
                      > state.chairman.getPosition.y) {
                    if (coin.state != "hidden") {
                      coin.mob.setPhysics(coin.mob.getPhysics.setAcceleration(
                        state.chairman.getPosition.subtract(coin.position).unit
                          .multiply(coinReturnAccn)))
                      anyFar = true
                    }
                  } else {
                    if (coin.state != "hidden") {
                      playSound("pickup_coin")
                      coin.state = "hidden"
                    }
                    // Clearing physics parks the arrived coin at the chairman, so it does not keep
                    // drifting.
                    coin.mob.setPhysics(new PhysicsComponent)
                    coin.position = state.chairman.getPosition
                  }
                }
                nextFrame()
              }
            },
            Kill()
          ),
          new Sequence(
            unitFuncToAction2(spawnCoins(endNumCoins)),
            Kill()
          )
        )
      )
    )
  }

}
