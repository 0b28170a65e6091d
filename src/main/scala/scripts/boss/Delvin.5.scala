package scripts.boss

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.{NPCMob, PetPhoenixMob, PhysicsComponent}
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.scripting.SpritePart
import net.bytten.inceptus.scripting.behavior._
import platform.PlatformAPI

class Delvin extends BossScript {

  case object ResetPosition

  // Spawn fireballs, then play the crush animation
  def FireballAttack(numFireballs: RSlot[Int]): Action = Sequence (
    // fly to a random position
    DashToRandom(regularSpeed),
    // fire!
    Selector(
      Sequence(
        IsFullyGlitched,
        SetState("body" -> "glitchedAttack")
      ),
      SetState("body" -> "fireballSpawn")
    ),
    PlaySound("fireball"),
    unitFuncToAction2(() => anonfunFireballAttack2(numFireballs)),
    Sleep(3000),
    // crush!
    Selector(
      Sequence(
        IsFullyGlitched,
        SetState("body" -> "glitched")
      ),
      SetState("body" -> "fireballCrush")
    ),
    PlaySound("whoosh"),
    unitFuncToAction2(() => anonfunFireballAttack4),
    Sleep(1000),
    Selector(
      IsFullyGlitched,
      SetState("body" -> "idle")
    )
  )

  // Hides part of the HUD, spawns bullets from it and waits until all of them are gone
  def HudAttack(numBullets: RSlot[Int], state: RSlot[String], spawnPos: RSlot[Vec2D],
                hideHud: RSlot[Boolean => Unit]): Action = {
    // Holds the bullets shared by the spawn, crush and wait steps below.
    val bullets = Slot[List[NPCMob]](null)
    Sequence (
      // fly to a random position
      DashToRandom(regularSpeed),
      // fire!
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitchedAttack")
        ),
        SetState("body" -> "fireballSpawn")
      ),
      unitFuncToAction2(() => hideHud.get(true)),
      PlaySound("fart"),
      unitFuncToAction2(() => anonfunHudAttack3(numBullets, state, spawnPos, bullets)),
      Sleep(2000),
      // crush!
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitched")
        ),
        SetState("body" -> "fireballCrush")
      ),
      PlaySound("whoosh"),
      unitFuncToAction2(() => anonfunHudAttack5(bullets)),
      unitFuncToAction(() => {
        // Polls once per frame until none of the bullet ids still resolves in the scene, so the
        // HUD stays hidden until every bullet is gone.
        var anyAlive = true
        while (anyAlive) {
          nextFrame()
          anyAlive = false
          bullets foreach (b => if (getScene.getMob(b.id) != null) anyAlive = true)
        }
      }),
      unitFuncToAction2(() => hideHud.get(false))
    )
  }

  /**
   * Bullets spawn two units in from the right edge and three units past the scene height.
   */
  def BindingAttack() = HudAttack(3, "button", new Vec2D(getScene.getWidth-2,getScene.getHeight+3),
    getScene.setHideBindings _)

  def HeartAttack() = {
    // Never fewer than 3 bullets: 2 heart containers give 3, while 5 give 5.
    val numBullets = Math.max(getPlayerData.getHeartContainers, 3)
    val spawnPos = new Vec2D(getScene.getWidth/4, getScene.getHeight+3)
    HudAttack(numBullets, "heart", spawnPos, getScene.setHideHealth _)
  }

  def FloorSpikeAttack(numSpikes: RSlot[Int]): Action = {
    val duration = 7000

    Sequence (
      // fly to a random position
      DashToRandom(regularSpeed),
      // attack
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitchedAttack")
        ),
        Sequence(
          SetState("body" -> "wingStabStart"),
          WaitForAnimation("body")
        )
      ),
      unitFuncToAction(() => anonfunFloorSpikeAttack2(numSpikes, duration)),
      // recover
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitched")
        ),
        Sequence(
          SetState("body" -> "wingStabEnd"),
          WaitForAnimation("body")
        )
      )
    )
  }

  override def shakeScreen(d: Direction = Direction.E, duration: Long = 100): Unit =
  // no shaking while the tile gaps effect is on screen
    if (!getScene.getScreenEffect.isInstanceOf[TileGapsEffect])
      super.shakeScreen(d, duration)

  def SpinDashAttack(): Action = Dynamic(Sequence(
    ReceivedMessage {
      // A ResetPosition message moves the boss to preferredPositions(0).
      case ResetPosition =>
    },
    unitFuncToAction2(() => position = preferredPositions(0))
  ), {
    val friction = 0.2

    def SpinUp: Action = Sequence(
      SetState("dust" -> "visible"),
      PlaySound("chargeup1"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup2"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup3"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup4"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup5"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup6"),
      WaitForAnimation("dust"),
      PlaySound("whoosh"),
      SetState("dust" -> "hidden")
    )

    def DashAtPlayer: Action = unitFuncToAction(() => {
      var vel = getPlayerMob.getPosition.subtract(position).unit.multiply(spinDashSpeed)
      var steppedX = true
      var steppedY = true

      // keep going until a step fails on either axis
      while (steppedX && steppedY && vel.magnitude > 0) {
        steppedX = stepMobBy(npc, new Vec2D(vel.x, 0))
        steppedY = stepMobBy(npc, new Vec2D(0, vel.y))
        nextFrame()
      }

      // are we bouncing off a wall, or a corner?
      if (steppedX) {
        // bouncing vertically
        shakeScreen(new Vec2D(0,vel.y).nearestCardinalDirection)
        // Only the Y step failed, so only the Y component is reversed.
        vel = new Vec2D(vel.x,-vel.y)
      } else if (steppedY) {
        // bouncing horizontally
        shakeScreen(new Vec2D(vel.x,0).nearestCardinalDirection)
        vel = new Vec2D(-vel.x,vel.y)
      } else {
        // bouncing diagonally
        shakeScreen(new Vec2D(vel.x,vel.y).nearestCardinalDirection)
        // Both steps failed, which is a corner, so the whole velocity is reversed.
        vel = new Vec2D(-vel.x,-vel.y)
      }

      playSound("mob_bounce")
      jump(npc)

      // let physics carry the bounce for a while, then reset it
      npc.setPhysics(npc.getPhysics.setVelocity(vel).setFriction(0.2))
      sleep(2000)
      npc.setPhysics(new PhysicsComponent())
    })

    Sequence(
      Selector(
        boolFuncToAction2(() => parts("body").asInstanceOf[SpritePart].state == "spinDash"),
        Sequence (
          DashToRandom(regularSpeed),
          SetState("body" -> "spinDashStart"),
          WaitForAnimation("body")
        )
      ),
      SpinUp,
      DashAtPlayer,
      SetState("body" -> "spinDashEnd"),
      WaitForAnimation("body")
    )
  })

  def TakeHits(maxHits: RSlot[Int]) =
    Sequence(
      ReceivedMessage {
        // Hits are ignored while the body state config has "transition", so neither the counter
        // nor the damage flash changes during transitions.
        case message: HurtMessage if !parts("body").asInstanceOf[SpritePart].
                                stateConfig.has("transition") =>
          hits := hits+1
          parts("body").asInstanceOf[SpritePart].mob.setDamaged()
          if (message.sender.isInstanceOf[PetPhoenixMob]) {
            PlatformAPI.setAchievement("henrietta_delvin")
          }
      },
      PlaySound("hurt_enemy"),
      Sleep(parts("body").asInstanceOf[SpritePart].
            mob.getDamageEffectPeriod),
      unitFuncToAction2(() =>
        parts("body").asInstanceOf[SpritePart].mob.changed()
      ),
      Succeeder(Sequence(
        boolFuncToAction2(() => hits >= phase5Hits-5),
        EnableCompassion(elementsObtained == NumDungeons &&
                         getPlayerData.getArchangelMurders == 0)
      )),
      boolFuncToAction2(() => hits > maxHits)
    )

  /**
   * Shows the hurt reaction but never counts a hit and always ends in Failure, so it can never end
   * a phase.
   */
  def FakeTakeHits(): Action =
    Sequence(
      ReceivedMessage {
        case message: HurtMessage if !parts("body").asInstanceOf[SpritePart].
                                stateConfig.has("transition") => {
          parts("body").asInstanceOf[SpritePart].mob.setDamaged()
          if (message.sender.isInstanceOf[PetPhoenixMob]) {
            PlatformAPI.setAchievement("henrietta_delvin")
          }
        }
      },
      PlaySound("hurt_enemy"),
      Failure
    )

  def Phase1() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase1Hits),
      Repeater(Sequence(
        Idle(),
        DashAttack(),
        Idle(),
        FireballAttack(8),
        Idle(),
        FloorSpikeAttack(6)
      ))
    ),
    SetState("body" -> "idle")
  )

  def Phase2() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase2Hits),
      Repeater(Sequence(
        Idle(),
        ScytheAttack(),
        ScytheAttack(),
        Idle(),
        FireballAttack(16),
        Idle(),
        FloorSpikeAttack(12),
        Idle(),
        SpinDashAttack(),
        SpinDashAttack()
      ))
    ),
    SetState("body" -> "idle")
  )

  def Phase3() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase3Hits),
      Repeater(SpinDashAttack())
    ),
    SetState("body" -> "idle")
  )

  def Phase4() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase4Hits),
      Repeater(Sequence(
        Idle(),
        DashAttack(),
        Idle(),
        FloorSpikeAttack(20),
        Idle(),
        ScytheAttack(),
        Idle(),
        ScytheAttack(),
        ScytheAttack(),
        FireballAttack(16)
      ))
    ),
    SetState("body" -> "idle")
  )

  def Phase5() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase5Hits),
      Repeater(Sequence(
        Idle(), BindingAttack(),
        Idle(), DashAttack(),
        Idle(), HeartAttack(),
        Idle(), FloorSpikeAttack(20),
        Idle(), RepeatN(5, Sequence(BindingAttack(), HeartAttack(), DashAttack())),
        FireballAttack(16)
      ))
    ),
    SetState("body" -> "glitched")
  )

}
