/*
 * An NPC script that burrows, wanders and charges at the player, dropping a WingSpikeTrail mob
 * every 50 ms while it lives. Step holds a speed ramp in currentDirection and speed and leaves a
 * wall-reflected direction in bounceDir, which the charge branch copies into its recoil.
 * behaviorTree runs the spawner beside a main sequence that loops appear, dig and one of three
 * dig-time activities until a "vanish" message or explosion damage arrives.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.scripting.behavior._

class WingSpike extends AdvancedNPCScript(Some("/sprites/boss/delvin/tentacles.parts.json")) {
  import Action._

  /**
   * Direction of the last Step; a new direction differing from it by more than 1/16 makes Step
   * restart from speed zero.
   */
  private var currentDirection = Vec2D.ZERO
  private var speed = 0d
  /**
   * A def, so each Step reads the NPC's current speed.
   */
  private def maxSpeed = npc.getSpeed
  private val minSpeed = 1/16.0
  private val speedLerp = 0.1

  override def initNPC(): Unit = {
    super.initNPC()

    npc.setBaseSpeed(7/16d)
    npc.setTags(Array("wingSpike"))
    npc.setOnSceneLoad(null)
  }

  /**
   * A unit vector turned by a uniform random angle in [0, 2π).
   */
  def randomDirection() = {
    new Vec2D(1, 0).rotate(
      Math.random*Math.PI*2
    )
  }

  // Steps along each axis separately; a blocked axis reverses that component of bounceDir
  override def Step(d: RSlot[Vec2D]): Action = () => {
    if (d.distanceTo(currentDirection) > 1/16.0) {
      speed = 0
      currentDirection = d
    }
    // Eases 10% of the way toward maxSpeed each tick: with maxSpeed 0.4375 and speed 0, speed
    // becomes 0.04375, then about 0.083.
    speed += (maxSpeed - speed)*speedLerp
    val delta = d.get.multiply(speed)
    val xResult = stepMobBy(npc, new Vec2D(delta.x, 0))
    val yResult = stepMobBy(npc, new Vec2D(0, delta.y))
    // For d = (0.6, 0.8) with only the x move blocked, bounceDir ends as (-0.6, 0.8).
    bounceDir = d.get
    if (!xResult) bounceDir = new Vec2D(-bounceDir.x, bounceDir.y)
    if (!yResult) bounceDir = new Vec2D(bounceDir.x, -bounceDir.y)
    // Yields after each step, so a RepeatUntilFailure moves once per tick. Returns false if either
    // axis was blocked.
    suspend()
    xResult && yResult
  }

  /**
   * Written by every Step and read after the charge loop to aim the recoil.
   */
  private var bounceDir = new Vec2D(0, 0)

  def behaviorTree = {

    // Both slots live for the whole tree: movementDirection steers wandering, playerDirVector the
    // charge and recoil.
    val movementDirection = Slot[Vec2D](randomDirection())
    val playerDirVector = Slot[Vec2D](Vec2D.ZERO)

    // The spawner branch is wrapped in a Failer, so this node ends only when the main sequence
    // succeeds.
    ParallelUntilSuccess(

      new Failer(new Sequence(
        Spawn(RSlot((id: String) => npcFactory(classOf[WingSpikeTrail])(id))),
        Sleep(50)
      )),

      new Sequence(

        new Dynamic(

          new Sequence(
            ReceivedMessage {
              case "vanish" =>
            },
            SetState("body" -> "vanish"),
            WaitForAnimation("body"),
            Kill()
          ),

          new Sequence(
            ReceivedMessage {
              // Only explosion and missile_explosion damage match; after this branch, the outer
              // sequence waves, marks the body damaged and kills the NPC.
              case m: HurtMessage if m.damageType == "explosion" =>
              case m: HurtMessage if m.damageType == "missile_explosion" =>
            }
          ),

          new Repeater(
            new Sequence(

              SetState("body" -> "appear"),
              WaitForAnimation("body"),
              SetState("body" -> "dig"),

              new Dynamic(
                new Failer(new Sequence(
                  ReceivedMessage {
                    case "pursue" =>
                  },
                  SetState("body" -> "windup"),
                  Sleep(750),
                  SetState("body" -> "pursue"),
                  GetPlayerDirection(playerDirVector),
                  new RepeatUntilFailure(
                    Step(playerDirVector)
                  ),
                  () => {
                    // Shakes along the cardinal direction nearest the charge direction.
                    shakeScreen(playerDirVector.get.nearestCardinalDirection)
                  },
                  () => {
                    // Reverses along each blocked axis, so the recoil below moves away from the
                    // wall.
                    playerDirVector := bounceDir
                    // Matching Step's remembered direction to the recoil lets a later Step along
                    // bounceDir keep its speed instead of restarting from zero.
                    currentDirection = bounceDir
                  },
                  PlaySound("mob_bounce"),
                  new Succeeder(ParallelUntilFailure(
                    new Succeeder(StepBy(playerDirVector map { _.multiply(npc.getSpeed/3) })),
                    new Failer(Sleep(1000))
                  )),
                  SetState("body" -> "dig"),
                  Sleep(500)
                )),

                new Failer(new Sequence(
                  CollidingWithPlayer(),
                  SetState("body" -> "stabEmerge"),
                  PlaySound("emerge"),
                  WaitForAnimation("body"),
                  SetState("body" -> "wave"),
                  WaitForAnimation("body"),
                  SetState("body" -> "stabSubmerge"),
                  WaitForAnimation("body")
                )),

                new Repeater(
                  new Sequence(
                    () => { sleep(new java.util.Random().nextInt(500)) },
                    new Selector(
                      ParallelUntilFailure(
                        Step(movementDirection),
                        new Failer(Sleep(2000))
                      ),
                      () => {
                        // Reached when wandering hits a wall or the 2-second window ends, so the
                        // NPC heads off in a fresh random direction.
                        movementDirection := randomDirection()
                      }
                    )
                  )
                )
              )
            )
          )
        ),

        SetState("body" -> "wave"),
        () => {
          // Sets the body part's mob as damaged before the half-second pause and death.
          parts("body").mob.setDamaged
        },
        Sleep(500),
        Kill()
      )
    )
  }

}
