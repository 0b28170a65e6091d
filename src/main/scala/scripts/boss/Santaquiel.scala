/*
 * A boss fight built as a behavior tree, where after-image and orbiting-shield updaters run in
 * parallel with the main fight sequence. The fight is an intro, then a Phase1 loop of shields,
 * vulnerable idle windows, dashes and three attacks until four hits land. It then either dies at
 * once or glitches into a wandering Phase2 before a staged death. The shared counter `hits` sets
 * the shield count, the animation prefix and the after-image states. `shields` is filled by Shield
 * and pruned by UpdateShields.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.Mob
import net.bytten.json.JSONUtil._
import scala.collection.JavaConversions._
import scala.util.continuations._

class Santaquiel extends BossScript(
    "/sprites/boss/santaquiel/santaquiel.parts.json") {

  /**
   * Incremented only by Phase1's fallback branch, once per successful hit; Phase1 stops looping
   * once it reaches 4.
   */
  var hits = 0
  /**
   * Grows with damage, for example 0 hits needs no shields and 2 hits needs 12.
   */
  def targetShieldNum = hits * 6
  var shields: List[Mob] = Nil

  /**
   * Prefixes the state with hits clamped to 0..4, so "idle" at 2 hits becomes "2-idle"; glitch and
   * death states are used unprefixed.
   */
  def SetAnimation(state0: RSlot[String]) = (() => {
    var state = state0.get
    if (!state.startsWith("glitch") && !state.startsWith("death"))
      state = Math.min(4,Math.max(0,hits)) + "-" + state
    setPartStates("body" -> state)
  }): Action

  def shieldFactory: String => Mob = npcFactory(classOf[SantaShield]) _
  /**
   * Succeeds at once when enough shields are alive; otherwise it flashes, computes the shortfall
   * at that moment and spawns that many 500 ms apart (1 hit with 2 survivors spawns 4).
   */
  def Shield: Action = {
    val toAdd = new Slot(0)
    Selector (
      () => shields.size >= targetShieldNum,
      Sequence (
        SetAnimation("eyeflash"),
        WaitForAnimation("body"),

        () => toAdd := targetShieldNum - shields.size,
        RepeatN (toAdd,
          Sequence (
            () => shields ::= spawn(shieldFactory),
            Sleep(500)
      ))))
  }

  /**
   * Replaces the current motion: no acceleration, velocity of 0.125 along the hit direction, and
   * friction 0.2 to slow the slide.
   */
  def KnockBack(dir: RSlot[Vec2D]) = (() => {
    val v = dir.unit.multiply(0.125)
    root.mob.setPhysics(root.mob.getPhysics
        .setAcceleration(new Vec2D(0,0)).setVelocity(v).setFriction(0.2))
  }): Action

  /**
   * A 1.5 s vulnerable window whose final check fails only if a fire or swing_fire hurt arrived;
   * that failure drops Phase1 into its hit branch. Clearing `hurt` first stops an earlier hit from
   * counting again.
   */
  def Idle: Action = {
    val hurt = new Slot(false)
    val hitDir = new Slot(new Vec2D(0,0))
    Sequence (
      () => hurt := false,
      Dynamic (
        Sequence (
          ReceivedMessage {
            case msg: HurtMessage if msg.damageType == "fire" || msg.damageType == "swing_fire" =>
              hurt := true
              hitDir := msg.direction
          },
          KnockBack(hitDir)
        ),
        Sleep(1500)
      ),
      () => !hurt.get)
  }

  /**
   * Eases speed 10% of the way to 0.75 each frame (0.075, then 0.1425, and so on) while the target
   * still lies ahead along `dir`. It then halves speed until it drops below 0.01; a blocked step
   * ends both loops.
   */
  def dashTo(target: Vec2D): Unit @cpsParam[Unit, Unit] = {
    createAfterImages()
    playSound("sweep")

    val topSpeed = 0.75
    val dir = target.subtract(position).unit
    var speed = 0.0
    var stuck = false
    while (!stuck && dir.dot(target.subtract(position)) > 0) {
      speed += (topSpeed - speed)*0.1
      stuck |= !stepMobBy(npc, dir.multiply(speed))
      nextFrame()
    }
    destroyAfterImages()
    while (!stuck && speed > 0.01) {
      speed *= 0.5
      stuck |= !stepMobBy(npc, dir.multiply(speed))
      nextFrame()
    }
  }

  def dashInto(pm: PlayerMob): Unit @cpsParam[Unit, Unit] = { dashTo(pm.getPosition) }
  /**
   * Targets the midpoint between the player and the far side at height 3.5; with width 20 and
   * player x=4 that gives (20+4-2)/2 = 11.
   */
  def dashAway(pm: PlayerMob): Unit @cpsParam[Unit, Unit] = {
    if (pm.getPosition.x < getScene.getWidth/2)
      dashTo(new Vec2D((getScene.getWidth + pm.getPosition.x-2)/2,3.5))
    else
      dashTo(new Vec2D((pm.getPosition.x)/2,3.5))
  }

  /**
   * Prefers the last player with y below 4 and dashes into them. Otherwise it flees the last
   * player within 3 units horizontally, and returns false when neither exists, which ends Dash's
   * repeat.
   */
  def DashOnce = (() => {
    var best: PlayerMob = null
    for (pm <- getPlayerMobs) {
      if (pm.getPosition.y < 4)
        best = pm
    }

    if (best == null) {

      for (pm <- getPlayerMobs) {
        if (Math.abs(pm.getPosition.x - position.x) < 3)
          best = pm
      }

      if (best != null) {
        dashAway(best)
        true
      } else {
        false
      }

    } else {

      dashInto(best)
      true

    }
  }): Action

  def Dash: Action = RepeatUntilFailure(DashOnce)

  /**
   * `target` is an offset from the spawn point. The horizontal speed of 0.5 gives a flight time of
   * dist/0.5, and a z-velocity of g·t/2 makes a constant-gravity arc come down after that time.
   */
  def giftFactory(target: Vec2D): String => Mob = (uid: String) => {
    val dist = target.magnitude
    val speed = 0.5
    val gift = npcFactory(classOf[SantaPresent])(uid)
    val phys = gift.getPhysics
    gift.setZVelocity(0.5*phys.gravity*dist/speed)
    gift.setPhysics(phys.setVelocity(target.unit.multiply(speed)))
    gift
  }

  /**
   * All three throws share one offset slot: first aimed straight, then rotated +π/8, then −π/4,
   * which leaves the third at −π/8 from the aim.
   */
  def ThrowGift: Action = {
    val target = new Slot(new Vec2D(0,0))
    val pos = new Slot(new Vec2D(0,0))
    Sequence (
      () => pos := position.add(config.get(cVec2D, "giftOffset")),
      () => target := getPlayerMob.getPosition.subtract(pos),
      Spawn(giftFactory(target), Some(pos)),
      () => target := target.rotate(Math.PI/8),
      Spawn(giftFactory(target), Some(pos)),
      () => target := target.rotate(-Math.PI/4),
      Spawn(giftFactory(target), Some(pos)),

      PlaySound("falling")
    )
  }

  def GiftAttack: Action = Sequence (
    SetAnimation("cast"),
    Sleep(800),
    ThrowGift,
    WaitForAnimation("body")
  )

  def hoFactory(angle: Double): String => Mob = (uid: String) => {
    npcFactory(classOf[SantaHo], angle)(uid)
  }

  /**
   * Three projectiles fan out at −π/8, 0 and π/8 from just above the boss, 500 ms apart.
   */
  def HohohoAttack: Action = {
    val spawnPos = new Slot(new Vec2D(0,0))
    Sequence (
      () => spawnPos := position.add(0,-0.0625),
      SetAnimation("idle"),
      Spawn(hoFactory(-Math.PI/8), Some(spawnPos)),
      Sleep(500),
      PlaySound("hohoho"),
      Spawn(hoFactory(0), Some(spawnPos)),
      Sleep(500),
      Spawn(hoFactory(Math.PI/8), Some(spawnPos)),
      Sleep(1000)
    )
  }

  def sleighFactory: String => Mob = npcFactory(classOf[SantaSleigh]) _
  /**
   * After two eye flashes, the sleigh enters from x=−3, left of the scene, on the player's current
   * row.
   */
  def SleighAttack: Action = {
    val spawnPos = new Slot(new Vec2D(0,0))
    Sequence (
      SetAnimation("eyeflash"),
      WaitForAnimation("body"),
      SetAnimation("eyeflash"),
      WaitForAnimation("body"),
      () => spawnPos := new Vec2D(-3,getPlayerMob.getPosition.y),
      Spawn(sleighFactory, Some(spawnPos)),
      Sleep(1000)
    )
  }

  def Hurt: Action = Sequence (
    SetAnimation("hurt"),
    PlaySound("hurt_enemy"),
    Sleep(1000)
  )

  /**
   * Loops while hits < 4; from 3 hits the guard also needs HasSecondPhase or EnableCompassion.
   * When the attack cycle fails, most likely through a hurt Idle, the second branch counts the hit
   * and plays Hurt before the next loop.
   */
  def Phase1: Action = {
    RepeatUntilFailure(Sequence (
      () => hits < 4,
      Selector (
        () => hits < 3,
        HasSecondPhase,
        EnableCompassion(true)
      ),
      SetAnimation("idle"),
      Selector (
        Sequence (
          Shield,
          Idle,
          Dash,
          GiftAttack,
          Idle,
          Dash,
          HohohoAttack,
          Idle,
          Dash,
          SleighAttack,
          Idle,
          Dash
        ),
        Sequence (
          () => hits = hits + 1,
          Hurt
        )
      )
    ))
  }

  /**
   * A fire hit turns compassion off and knocks the boss back. Otherwise it keeps picking random
   * points in the scene and accelerating toward each for 1 s with no friction.
   */
  def Phase2: Action = {
    val acc = 0.01
    val hitDir = new Slot(new Vec2D(0,0))
    val dest = new Slot(new Vec2D(0,0))
    Dynamic (
      Sequence (
        ReceivedMessage {
          case msg: HurtMessage if msg.damageType == "fire" || msg.damageType == "swing_fire" =>
            hitDir := msg.direction
        },
        EnableCompassion(false),
        KnockBack(hitDir)
      ),
      Repeater (Sequence (
        EnableCompassion(true),
        SetAnimation("glitchIdle"),
        () => dest := new Vec2D(
            Math.random()*getScene.getWidth,
            Math.random()*getScene.getHeight
        ),
        ParallelUntilSuccess (
          () => {
            // Resets any floor tile under the boss and returns false, so this branch never ends
            // the parallel.
            var blk = getScene.getBlockBounded(position.floor)
            if (blk.isFloor)
              blk.reset(84)
            false
          },
          Failer (Sequence (
            () => root.mob.getPhysics.velocity.unit
              .dot(getPlayerMob.getPosition.subtract(position).unit) > 0.9,
            SetAnimation("glitchAttack")
          )),
          RepeatMillis (1000,
            () => {
              val a = dest.subtract(position).unit.multiply(acc)
              root.mob.setPhysics(root.mob.getPhysics
                  .setAcceleration(a).setFriction(0))
            }
          )
        )
      ))
    )
  }

  /**
   * Corrupts for 3 s, then plays the transform and switches music while corruption continues until
   * the animation finishes.
   */
  def GlitchOut: Action = Sequence (
    RepeatMillis (3000, Corrupt()),
    SetAnimation("glitchTransform"),
    SetMusic("glitch_boss"),
    ParallelUntilSuccess (
      Corrupt(100),
      WaitForAnimation("body")
    )
  )

  /**
   * Only images fully retracted to "default" snap to the boss; the state suffix tracks hits.
   */
  def createAfterImages() {
    for (i <- 0 until 4) {
      val part = parts("after" + i)
      val state = part.state
      if (state == "default")
        part.position = position
      part.state = "active-" + hits
    }
  }
  def destroyAfterImages() {
    for (i <- 0 until 4) {
      parts("after" + i).state = "hiding-" + hits
    }
  }
  /**
   * Each image chases the one before it by 20% a frame, with the first chasing the boss. Hiding
   * images head back to the boss and return to "default" within 0.0625.
   */
  def UpdateAfterImages = (() => {
    var target = position
    for (i <- 0 until 4) {
      val after = parts("after" + i)
      if (after.state.startsWith("active")) {
        after.position = after.position.add(target.subtract(after.position).multiply(0.2))
      } else if (after.state.startsWith("hiding")) {
        after.position = after.position.add(position.subtract(after.position).multiply(0.2))
        if (after.position.distanceTo(position) <= 0.0625) {
          after.state = "default"
        }
      }
      target = after.position
    }
  }): Action

  /**
   * Drops shields no longer in the scene, then spaces the rest evenly on a radius 2.5 circle
   * turning once per second. For example, 4 shields sit 90° apart, and angle 0 sits at −2.5 in y;
   * each moves 20% toward its slot per tick.
   */
  def UpdateShields = (() => {
    shields = shields.filter((m: Mob) => getScene.getMob(m.id) != null)
    var i = 0
    val r = 2.5
    val lerp = 0.2
    for (shield <- shields) {
      val angleStep = (2*Math.PI)/shields.size
      val angleBase = root.seconds*Math.PI*2
      val angle = angleBase+angleStep*i
      val target = position.add(r*Math.sin(angle),-r*Math.cos(angle))
      var pos = shield.getPosition
      pos = pos.add(target.subtract(pos).multiply(lerp))
      shield.setPosition(pos)
      i += 1
    }
  }): Action

  /**
   * Failer keeps both updaters from ending the parallel, so it finishes only when the
   * Succeeder-wrapped fight does. In the glitch ending the death animation steps every 2666 ms
   * alongside BossDeath.
   */
  override def behaviorTree = ParallelUntilSuccess (
    Failer(UpdateAfterImages),
    Failer(UpdateShields),
    Succeeder(Sequence (
      BossIntro,
      Phase1,
      Selector (
        Sequence(
          HasSecondPhase,
          Succeeder(Sequence (
            GlitchOut,
            Phase2,
            SetAnimation("death1"),
            ParallelUntilSuccess (
              Failer(Sequence (
                Sleep(2666),
                SetAnimation("death2"),
                Sleep(2666),
                SetAnimation("death3"),
                Sleep(2666),
                SetAnimation("death4")
              )),
              BossDeath
            )
          ))
        ),
        Succeeder(Sequence (
          SetAnimation("hurt"),
          BossDeath
        ))
      )
    ))
  )
}
