/*
 * A slow bubble NPC that drops bomb ammo: it drifts along its starting heading for half a second,
 * then steps while turning gradually toward the player, and on a hurt message or player contact it
 * plays its burst animation and kills itself.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._

class OilBubble extends AdvancedNPCScript(
  Some("/sprites/boss/tentaluchus/bubble.parts.json")) {

  import NPCMob._

  override def initNPC(): Unit = {
    super.initNPC
    npc.setBaseSpeed(.125)

    npc.setCustomDrop(ItemRegistry.generate("BOMB_AMMO"))
  }

  /**
   * Unit-length first argument, or (1,0) with no arguments.
   */
  def initialVector: Vec2D = {
    if (getArgs.size > 0)
      arg[Vec2D](0).unit
    else
      Vec2D(1,0)
  }

  def behaviorTree: Sequence = {
    val playerDirection = Slot(Vec2D(0,0))
    val movementDirection = Slot(initialVector)
    // Each step keeps 9 parts of the old heading per part of player direction: heading (1,0) and
    // player (0,1) give (0.9,0.1), about (0.994,0.110) after unit.
    val lerpFactor = 0.1

    Sequence(
      Dynamic(
        ReceivedMessage {
          case ev: HurtMessage =>
        },
        CollidingWithPlayer(),
        Sequence(
          ParallelUntilSuccess(
            Sleep(500),
            Failer(Step(initialVector)),
            Failer(Step(initialVector))
          ),
          Repeater(Sequence(
            GetPlayerDirection(playerDirection),
            // blend the current heading toward the player's direction
            movementDirection := (movementDirection
              .multiply(1/lerpFactor - 1)
              .add(playerDirection)
              .multiply(lerpFactor)
              .unit),
            Step(movementDirection)
          ))
        )
      ),
      SetState("body" -> "burst"),
      WaitForAnimation("body"),
      Kill()
    )
  }
}
