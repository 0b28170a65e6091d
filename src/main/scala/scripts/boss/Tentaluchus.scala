/*
 * Builds the behavior tree for a burrowing boss out of composable actions, with the state shared
 * between steps kept in Slot cells that the closures capture. The intro and the first phase run
 * alongside a drill-sound loop. If HasSecondPhase holds, the boss then glitches into a hovering
 * second phase; otherwise it just shows its hurt state. BossDeath runs after either path. Each
 * call to DrillAttack, Phase1 or Phase2 creates fresh slots, so every drill attack instance and
 * every phase keeps its own state.
 */
package scripts.boss

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.model.screeneffect.ShakeScreenEffect
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.scripting.behavior.Action

import scala.collection.JavaConversions._

class Tentaluchus extends BossScript("/sprites/boss/tentaluchus/tentaluchus.parts.json") {

  /**
   * Wraps npcFactory so that each tentacle it creates is also prepended to the given slot's list,
   * which lets TentacleAttack count and command the tentacles that are still alive.
   */
  def tentacleFactory(tentacles: Slot[List[NPCMob]]): String => NPCMob = id => {
    val tentacle = npcFactory(classOf[Tentacle])(id)
    tentacles := tentacle :: tentacles
    tentacle
  }

  def FireBubble(initialVector: RSlot[Vec2D]): Action =
    Sequence(
      SetState("body" -> "fireBubble"),
      Sleep(600),
      PlaySound("fireball"),
      Spawn(npcFactory(classOf[OilBubble], initialVector.get), Some(npc.getPosition)),
      WaitForAnimation("body"))

  /**
   * Has three sliding stages, each ending when its condition fails. With friction 1.0, speed
   * changes only on wall hits: ×1.125 per blocked axis until it reaches 0.5 (from 0.125 that takes
   * 12 hits), then ×0.75 per hit until it is back to 0.125 or lower, and finally ×0.99 per tick
   * until it is 0.0625 or lower (about 47 ticks from 0.1).
   */
  def DrillAttack: Action = {
    val maxSpeed = 0.5
    val initSpeed = 0.125
    val minSpeed = 0.0625
    val wallFrictionA = 1.125
    val wallFrictionB = 0.75
    val initPosition = Slot(new Vec2D(0,0))
    val dir = Slot(new Vec2D(0,0))
    val speed = Slot(initSpeed)

    // Moves along dir while condition holds, bouncing off walls
    def whizz(wallFriction: Double, friction: Double, condition: Action) =
      RepeatUntilFailure(Sequence(
        condition,
        () => {
          // Moving one axis at a time lets a blocked axis be reflected on its own while the other
          // axis keeps its motion.
          val xComp = new Vec2D(dir.multiply(speed).x, 0)
          val yComp = new Vec2D(0, dir.multiply(speed).y)

          if (!stepMobBy(npc, xComp)) {
            shakeScreen(xComp.nearestCardinalDirection)
            playSound("mob_bounce")
            dir := new Vec2D(-dir.x, dir.y)
            // Applied once per blocked axis, so a corner hit scales speed twice; in the last
            // stage, wallFriction 0 sets speed to zero and ends the drill at once.
            speed := speed * wallFriction
          }
          if (!stepMobBy(npc, yComp)) {
            shakeScreen(yComp.nearestCardinalDirection)
            playSound("mob_bounce")
            dir := new Vec2D(dir.x, -dir.y)
            speed := speed * wallFriction
          }
          // Applied every tick after any bounces; it only matters in the last stage, where it is
          // 0.99.
          speed := speed * friction
        }))

    // The starting position is recorded so that the boss resurfaces where it burrowed, wherever
    // the bounces carried it.
    Sequence(
      () => initPosition := npc.getPosition,
      SetState("body" -> "drillEmerge"),
      PlaySound("emerge"),
      Sleep(750),
      SetState("body" -> "drillWindup"),
      Sleep(750),
      SetState("body" -> "drill"),
      GetPlayerDirection(dir),
      whizz(wallFrictionA, 1.0, () => speed.get < maxSpeed),
      whizz(wallFrictionB, 1.0, () => speed.get > initSpeed),
      whizz(0, 0.99, () => speed.get > minSpeed),
      SetState("body" -> "drillSubmerge"),
      PlaySound("submerge"),
      Sleep(1000),
      () => npc.setPosition(initPosition.get))
  }

  /**
   * Runs three rounds with 2, 4 and 6 bubbles and tentacles, with a drill attack between rounds.
   * Each round repeats until its TentacleAttack reports a hit during the stun window.
   */
  def Phase1: Action = {
    val tentacles = Slot(List.empty[NPCMob])

    def BubbleAttack(count: RSlot[Int]): Action = {
      val bubbleDelay = Slot(0)
      val bubbleCount = Slot(0)
      val bubbleAngleDelta = Slot(0.0)
      val bubbleAngle = Slot(0.0)
      Sequence(
        () => {
          // Integer division spreads the volley over about three seconds: count 4 gives 750 ms
          // between bubbles.
          bubbleDelay := 3000 / count.get
          bubbleCount := count.get
          // Fans the bubbles across half a circle, centred in their slices. For count 4, delta is
          // π/4 and the angles are π/8, 3π/8, 5π/8 and 7π/8, each turned into (-cos a, sin a).
          bubbleAngleDelta := math.Pi / bubbleCount.get
          bubbleAngle := bubbleAngleDelta.get / 2
        },
        RepeatN(bubbleCount,
          Sequence(
            FireBubble(bubbleAngle.map(a => new Vec2D(-math.cos(a), math.sin(a)))),
            Sleep(bubbleDelay),
            () => bubbleAngle := bubbleAngle.get + bubbleAngleDelta.get)),
        SetState("body" -> "submerge"),
        PlaySound("submerge"),
        WaitForAnimation("body"))
    }

    // Succeeds only if all tentacles are gone before the timeout and the stunned boss is then hurt
    // within 5 s. If tentacles remain at the timeout, they are told to vanish, success stays false
    // and the enclosing round repeats. The timeout for count 2 is 28000 + 2·1500 = 31000 ms.
    def TentacleAttack(count: RSlot[Int], finalRound: Boolean): Action = {
      // Reset before each stun window and set by the Dynamic branch when a HurtMessage arrives.
      val hit = Slot(false)
      val success = Slot(false)
      // In the final round, a hit leaves the boss surfaced (the finalRound Selector skips the
      // submerge), and the last Succeeder also skips submerging when success and finalRound are
      // both true. Compassion is enabled only in the final round when there is no second phase.
      Sequence(
        RepeatN(count,
          Spawn(tentacleFactory(tentacles), Some(root.position))),
        ParallelUntilSuccess(
          Sleep(28000 + count.get * 1500),
          () => {
            // Tentacles whose id the scene no longer resolves are dropped, so the list tracks only
            // tentacles that still exist.
            tentacles := tentacles.get.filter(m => getScene.getMob(m.id) != null)
            tentacles.size == 0
          },
          Repeater(Sequence(
            Sleep(5000),
            () => {
              // The guard avoids Random.nextInt(0), which throws.
              if (tentacles.size > 0) {
                val t = tentacles.get(new java.util.Random().nextInt(tentacles.get.size))
                t.sendMessage("pursue")
              }
            }))),
        Selector(
          Sequence(
            () => tentacles.size > 0,
            () => for (tentacle <- tentacles.get) {
              tentacle.sendMessage("vanish")
            },
            Sleep(1000)
          ),
          Sequence(
            Sleep(1000),
            SetState("body" -> "emergeStunned"),
            PlaySound("emerge"),
            ShakeScreen(Direction.N),
            () => hit := false,
            Succeeder(
              Sequence(
                () => finalRound,
                Inverter(HasSecondPhase),
                EnableCompassion(true))),
            Dynamic(
              Sequence(
                ReceivedMessage({ case _: HurtMessage => }),
                () => hit := true),
              Sleep(5000)),
            Succeeder(
              Sequence(
                () => hit.get,
                () => success := true,
                SetState("body" -> "hurt"),
                PlaySound("hurt_enemy"),
                ShakeScreen(),
                Sleep(500),
                Selector(
                  () => finalRound,
                  Sequence(
                    SetState("body" -> "submergeStunned"),
                    PlaySound("submerge"))),
                Sleep(500))),
            Succeeder(
              Sequence(
                () => !success || !finalRound,
                SetState("body" -> "submergeStunned"),
                PlaySound("submerge"),
                WaitForAnimation("body"))))),
        () => success.get)
    }

    Sequence(
      SetState("body" -> "submerge"),
      PlaySound("submerge"),
      Sleep(1000),
      RepeatUntilSuccess(
        Sequence(
          Sleep(1000),
          SetState("body" -> "emerge"),
          PlaySound("emerge"),
          ShakeScreen(Direction.N),
          WaitForAnimation("body"),
          BubbleAttack(2),
          TentacleAttack(2, finalRound = false))),
      DrillAttack,
      RepeatUntilSuccess(
        Sequence(
          Sleep(1000),
          SetState("body" -> "emerge"),
          PlaySound("emerge"),
          ShakeScreen(Direction.N),
          WaitForAnimation("body"),
          BubbleAttack(4),
          TentacleAttack(4, finalRound = false))),
      DrillAttack,
      RepeatUntilSuccess(
        Sequence(
          Sleep(1000),
          SetState("body" -> "emerge"),
          PlaySound("emerge"),
          ShakeScreen(Direction.N),
          WaitForAnimation("body"),
          BubbleAttack(6),
          TentacleAttack(6, finalRound = true))))
  }

  /**
   * The sound loop is wrapped in Failer, so it never ends the parallel; only the child finishing
   * can. While the body is hidden or hurt, the closure returns at once without sleeping.
   */
  def ParallelDrillSounds(child: Action): Action = {
    ParallelUntilSuccess(
      Failer(() => {
        val state = parts("body").state
        if (state != "hidden" && state != "hurt") {
          playSound("drill")
          sleep(1000)
        }
      }),
      child
    )
  }

  override def BossIntroAppear: Action = {
    Sequence(
      SetState("body" -> "emerge"),
      PlaySound("emerge"),
      Earthquake(Direction.S))
  }

  def GlitchOut: Action =
    Sequence(
      // Show the hurt state while corrupting for three seconds
      SetState("body" -> "hurt"),
      RepeatMillis(3000, Corrupt()),

      // Switch to the glitched version of the monster and its music
      SetMusic("glitch_boss"),
      SetState("body" -> "glitchOut", "shadow" -> "glitchOut"),
      ParallelUntilSuccess(
        Corrupt(100),
        WaitForAnimation("body")),
      SetState("body" -> "glitchIdle"))

  val agPosLerp = 0.05
  val agZLerp = 0.125
  val agDistMax = 1.75
  val agTargetZ = 1.75

  /**
   * Each call applies one smoothing step. Players and bombs within 1.75 move 5% of the way toward
   * the boss. Their z moves an eighth of the way toward 1.75 minus their distance: at distance 1.0
   * and z 0, the target is 0.75 and the new z is 0.09375. Zeroing the z velocity stops gravity
   * from building up while a mob is held.
   */
  def ApplyAntiGravity: Action = () => {
    // A shake is installed only when no screen effect is active, so repeated calls don't restart
    // it; Phase2 clears it after the beam.
    if (getScene.getScreenEffect == null) {
      getScene.setScreenEffect(new ShakeScreenEffect(getScene, 8, 0.5, Direction.N))
    }

    for (mob <- getScene.getMobs if mob.isInstanceOf[PlayerMob] || mob.isInstanceOf[BombMob]) {
      if (mob.getPosition.distanceTo(root.position) < agDistMax) {
        // Pull in x-y plane
        mob.setPosition(mob.getPosition add
          (root.position subtract mob.getPosition).multiply(agPosLerp))

        // Push in z plane
        val targetZ = math.max(0, agTargetZ - mob.getPosition.distanceTo(root.position))
        mob.setZ(mob.getZ + ((targetZ - mob.getZ) * agZLerp))
        mob.setZVelocity(0)
      }
    }
  }

  /**
   * Counts only explosions within half the beam radius (0.875) that are higher than z 1, as
   * happens when a lifted bomb goes off.
   */
  def IsExplosionInAntiGravBeam(): Boolean = {
    for (mob <- getScene.getMobs if mob.isInstanceOf[ExplosionMob]) {
      if (mob.getPosition.distanceTo(root.position) < agDistMax / 2 && mob.getZ > 1) return true
    }
    false
  }

  def Phase2: Action = {
    // The scene size is read once, when Phase2 builds its tree.
    val centerPos = new Vec2D(getScene.getWidth/2.0, getScene.getHeight/2.0)
    // Landing spots lie on an ellipse with radii 6 and 3; angle 0 maps to the centre plus (0, 3),
    // since x uses sine and y uses cosine.
    val radius = new Vec2D(6, 3)
    val rand = new java.util.Random

    def addAngles(a: Double, b: Double) = (a + b) % (math.Pi*2)
    // Five offsets spaced 2π/5 apart; baseAngle rotates the whole set.
    val landingAngleOffsets = for (i <- 0 until 5) yield math.Pi*2 * i.toDouble/5.0

    def landingPos(angle: Double) = centerPos.add(radius.x * math.sin(angle), radius.y * math.cos(angle))

    val lerp = 0.0625
    val chasePlayerLerp = 0.375

    // Each cycle's bolts get args 8, 10, 12 and so on: the eighth bolt gets 8 + 7·2 = 22. The
    // spawner is reset at the start of every cycle.
    val baseBoltArg = 8
    val baseAngle = Slot(0.0)
    // One turn takes 1800 increments; the last Failer branch flips the sign.
    val angularVelocity = Slot(math.Pi*2.0/1800.0)
    val targetLandingIndex = Slot(0)
    val boltSpawner = Slot[String => NPCMob](npcFactory(classOf[UfoBolt], baseBoltArg))
    val boltCount = Slot(0)
    val hit = Slot(false)

    // The target position is computed from baseAngle and targetLandingIndex through these maps, so
    // it keeps drifting as baseAngle turns.
    val landingAngles: RSlot[IndexedSeq[Double]] = baseAngle.map(a => landingAngleOffsets.map(o => addAngles(o, a)))
    val targetLandingAngle: RSlot[Double] = targetLandingIndex map (i => landingAngles.map(as => as(i)).get)
    val targetLandingPos: RSlot[Vec2D] = targetLandingAngle map landingPos

    // Ends when hit becomes true. The other branches are Failers, so none of them can end the
    // phase. The main branch makes eight hops, each firing a bolt, then chases the player for a
    // second. It then runs an anti-gravity beam for up to 10 s, and an explosion inside the beam
    // sets hit.
    ParallelUntilSuccess(
      () => hit.get,
      Failer(
        Sequence(
          PlaySound("ufo_hover"),
          Sleep(2500))),
      Failer(Sequence(
        () => boltCount := 0,
        () => boltSpawner := npcFactory(classOf[UfoBolt], baseBoltArg),

        ParallelUntilSuccess(
          Failer(Sequence(
            () => baseAngle := baseAngle.get + angularVelocity.get,
            () => root.position = root.position add ((targetLandingPos.get subtract root.position) multiply lerp))),
          RepeatN(8, Sequence(
            PlaySound("ufo_move"),
            Sleep(250),
            () => targetLandingIndex := rand.nextInt(landingAngleOffsets.size),
            RepeatUntilSuccess(() => targetLandingPos.get.distanceTo(root.position) < 0.5),

            SetState("beam" -> "lightning"),
            PlaySound("ufo"),
            Sleep(1500),
            SetState("beam" -> "hidden"),
            Spawn(boltSpawner.get),
            () => boltCount := boltCount.get + 1,
            () => boltSpawner := npcFactory(classOf[UfoBolt], baseBoltArg + boltCount.get * 2),
            PlaySound("fireball"),
            Sleep(500)))),
        ParallelUntilSuccess(
          Failer(() => root.position = root.position add ((getPlayerMob.getPosition subtract root.position) multiply chasePlayerLerp)),
          Sleep(1000)),

        SetState("beam" -> "beamStart"),
        PlaySound("ufo"),
        WaitForAnimation("beam"),

        EnableCompassion(true),
        Dynamic(
          Sequence(
            () => IsExplosionInAntiGravBeam(),
            SetState("beam" -> "beamEnd"),
            () => hit := true),
          ParallelUntilSuccess(
            Failer(ApplyAntiGravity),
            Sleep(10000))
        ),
        () => getScene.setScreenEffect(null),

        SetState("beam" -> "beamEnd"),
        Sleep(1000)
      )),
      // Reverse the spin direction every ten seconds
      Failer(Sequence(
        Sleep(10000),
        () => angularVelocity := -angularVelocity.get)))
  }

  /**
   * When there is no second phase, the boss is left showing its hurt state before BossDeath.
   */
  override def behaviorTree: Sequence =
    Sequence(
      ParallelDrillSounds(
        Sequence(
          BossIntro,
          Phase1)),
      Switch(
        HasSecondPhase ->
          Sequence(
            GlitchOut,
            Phase2,
            SetState("body" -> "glitchHurt")),
        Success ->
          SetState("body" -> "hurt")),
      BossDeath)

  /**
   * updateParts runs after the z and gravity settings, presumably so that the parts are laid out
   * from the grounded position.
   */
  override def initNPC() = {
    super.initNPC()
    npc.setZ(0)
    npc.setAffectedByGravity(true)
    updateParts()
  }
}
