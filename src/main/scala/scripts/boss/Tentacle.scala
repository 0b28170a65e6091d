/*
 * A boss tentacle that burrows around the arena, charges the player on a "pursue" message, stabs
 * when touching the player, and surfaces only after explosive damage. After surfacing, any hit
 * within five seconds kills it. Its behavior tree drives everything and reuses the shared Step
 * routine, which ramps speed up and records a reflected bounceDir on each blocked axis. A parallel
 * branch keeps spawning TentacleTrail mobs, and a "vanish" message can end the whole script.
 */
package scripts.boss

import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.gameutil.Direction
import java.util.Random
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.model.mob.ExplosionMob

class Tentacle extends AdvancedNPCScript(Some("/sprites/boss/tentaluchus/tentacle.parts.json")) {

  private var currentDirection = new Vec2D(0, 0)
  private var speed = 0.0
  private def maxSpeed = npc.getSpeed
  private val minSpeed = 1/16.0
  private val speedLerp = 0.1
  /**
   * Step sets this to the last step's direction, with each blocked axis negated. For example,
   * moving (1, 0) into a wall gives (-1, 0).
   */
  private var bounceDir = new Vec2D(0, 0)

  override def initNPC(): Unit = {
    super.initNPC
    npc.setBaseSpeed(0.375)
    npc.setCustomDrop(ItemRegistry.generate("BOMB_AMMO"))
  }

  def randomDirection() =
    RandUtil.uniformChoice(new Random, Direction.CARDINALS: _*)

  /**
   * Each axis moves separately, so the mob can slide along a wall. The action succeeds only if
   * both axes moved, which is what stops RepeatUntilFailure during a charge.
   */
  override def Step(d: RSlot[Vec2D]): Action = () => {
    // A noticeably different direction restarts the acceleration
    if (d.distanceTo(currentDirection) > 1/16.0) {
      speed = 0
      currentDirection = d
    }
    // Speed closes 10% of the gap to maxSpeed each step. With maxSpeed 0.375, a restart gives
    // 0.0375 and then 0.07125.
    speed += (maxSpeed - speed) * speedLerp

    val delta = d.get multiply speed
    val xResult = stepMobBy(npc, new Vec2D(delta.x, 0))
    val yResult = stepMobBy(npc, new Vec2D(0, delta.y))
    bounceDir = d.get
    if (!xResult)
      bounceDir = new Vec2D(-bounceDir.x, bounceDir.y)
    if (!yResult)
      bounceDir = new Vec2D(bounceDir.x, -bounceDir.y)
    Action.suspend
    xResult && yResult
  }

  override def StepDir(d: RSlot[Direction]): Action = Step(d map { _.toVec2D })

  def SpawnBomb: Action = () => {
    val item = ItemRegistry.generate("BOMB_AMMO")
    val pickup = new PickupMob(getScene.makeMobId, item)
    // A random point at least one unit inside every edge of the scene.
    pickup.setPosition(new Vec2D(
        Math.random * (getScene.getWidth-2) + 1,
        Math.random * (getScene.getHeight-2) + 1))
    pickup.setFallFromSky(true)
    pickup.setIgnoreEvilMobs(true)
    getScene.addMob(pickup)
  }

  def behaviorTree = {
    import scala.collection.JavaConversions._
    val movementDirection = new Slot(randomDirection)
    val playerDirVector = new Slot(new Vec2D(0, 0))

    // The first branch is wrapped in Failer, so it never succeeds and keeps spawning a trail every
    // 50 ms for as long as the tentacle runs.
    ParallelUntilSuccess(
      new Failer(new Sequence(
        Spawn(npcFactory(classOf[TentacleTrail]) _),
        Sleep(50)
      )),
      new Dynamic(
        new Sequence(
          ReceivedMessage { case "vanish" => },
          SetState("body" -> "vanish"),
          WaitForAnimation("body"),
          Kill),
        new Sequence(
          SetState("body" -> "appear"),
          WaitForAnimation("body"),
          new Repeater(
            new Sequence(
              SetState("body" -> "dig"),
              new Dynamic(
                ReceivedMessage {
                  // Only explosion or missile-explosion damage matches here. The pursuit and stab
                  // branches are Failer-wrapped, so they can never report success.
                  case m: HurtMessage if m.damageType == "explosion" || m.damageType == "missile_explosion" =>
                },
                new Failer(new Sequence(
                  ReceivedMessage { case "pursue" => },
                  SetState("body" -> "windup"),
                  Sleep(750),
                  SetState("body" -> "pursue"),
                  GetPlayerDirection(playerDirVector),
                  new RepeatUntilFailure(
                    Step(playerDirVector)),
                  () => {
                    shakeScreen(playerDirVector.get.nearestCardinalDirection)
                  },
                  () => {
                    // Setting currentDirection too keeps the next Step from resetting speed to
                    // zero on the bounce.
                    playerDirVector := bounceDir
                    currentDirection = bounceDir
                  },
                  new Succeeder(
                    new Sequence(
                      () => getInventory.getCount(ItemRegistry.generate("BOMBS")) < 1,
                      SpawnBomb)),
                  PlaySound("mob_bounce"),
                  new Succeeder(ParallelUntilFailure(
                    new Succeeder(
                      StepBy(playerDirVector map { _ multiply (npc.getSpeed / 3) })),
                    new Failer(Sleep(1000)))),
                  SetState("body" -> "dig"),
                  Sleep(500))),
                new Failer(new Sequence(
                  CollidingWithPlayer,
                  SetState("body" -> "stabEmerge"),
                  PlaySound("emerge"),
                  WaitForAnimation("body"),
                  SetState("body" -> "stabSubmerge"),
                  WaitForAnimation("body"))),
                new Repeater(new Sequence(
                  () => sleep(new Random().nextInt(500)),
                  new Selector(
                    ParallelUntilFailure(
                      StepDir(movementDirection),
                      new Failer(Sleep(2000))),
                    () => { movementDirection := randomDirection }
                  )) // Sequence
                ) // Repeat movements
              ), // Dynamic
              SetState("body" -> "emerge"),
              PlaySound("emerge"),
              WaitForAnimation("body"),
              SetState("body" -> "wave"),
              () => {
                // Every ExplosionMob in the scene has its action list cleared.
                getScene.getMobs foreach {
                  case mob: ExplosionMob => mob.getActions.clear
                  case _ =>
                }
              },
              new Dynamic(
                new Sequence(
                  ReceivedMessage { case _: HurtMessage => },
                  SetState("body" -> "hurt"),
                  PlaySound("hurt_enemy"),
                  ShakeScreen(),
                  WaitForAnimation("body"),
                  Kill),
                Sleep(5000)),
              SetState("body" -> "submerge"),
              WaitForAnimation("body")))))) // Repeat attacks
  }
}
