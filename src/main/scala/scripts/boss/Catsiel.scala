/*
 * Scripts a two-phase boss fight as a behavior tree of composable Actions, and animates a swaying
 * tail and a screen part in parallel with it. Phase 1 cycles tail, leap and TV attacks until the
 * TV has taken three hits, tracked in numHits. If a second phase exists, the boss glitches out,
 * and Phase 2 has players hit a joystick in the directions of glitchSequence, with glitchProgress
 * tracking how far they are. TailAttack sets tail state (target, tailAttackFrac) that
 * updateTailStep reads and decays on every tick.
 */
package scripts.boss

import scala.collection.JavaConversions._

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.mob.PlayerMobLogic
import net.bytten.inceptus.model.mob.GlitchBatMob
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.scripting.behavior._
import net.bytten.json.JSON

class Catsiel extends BossScript("/sprites/boss/catsiel/catsiel.parts.json") {

  import Direction._

  /**
   * Counts hurt messages received during TV attacks; once it reaches 3, TVAttack fails, which ends
   * Phase1.
   */
  val numHits = new Slot(0)
  /**
   * The eight directions the joystick must be hit in, in order; glitchProgress indexes the next
   * expected one and doubles as the screen's frame.
   */
  val glitchSequence = List(N, N, S, S, W, E, W, E)
  var glitchProgress = 0

  val numTailSegments = 20
  /**
   * Tail base relative to the boss, here 2.5 units below on y; new segments stack further along
   * negative y, tailSpacingMin apart.
   */
  val tailBaseJoint = new Vec2D(0, -20/8d)
  val tailSpacingMin = 0.125d
  /**
   * Segment spacing swings between these bounds with sin² of tailParam, e.g. 0.125 at sin=0 and
   * 0.4 at sin=±1.
   */
  val tailSpacingMax = 0.4d

  val tailEndFrame0Dir = new Vec2D(0,1)

  /**
   * Each segment's offset from the previous tick, keyed by index; segment 0 keeps its creation
   * offset.
   */
  val tailOffsets = collection.mutable.Map[Int,Vec2D]()

  var tailAttack = false
  var tailParam = 0d
  /**
   * One full sway cycle per 128 ticks at rest; updateTailStep scales the step by up to 4 while
   * tailAttackFrac is 1.
   */
  var tailParamStep = Math.PI*2 / 128
  var tailTwist = Math.PI / 20
  var tailAttackTarget = new Vec2D(10,11/2d)
  var tailAttackFrac = 0d
  var tailAttackDecay = 0.99d

  /**
   * Aims at the player's current position, then eases tailAttackFrac up by 30% of the remaining
   * gap per tick (0, 0.3, 0.51…) for 100ms, holds 1 for a second, and eases back by 3% per tick.
   */
  def TailAttack: Action = Sequence(
    (() => tailAttackTarget = getPlayerMob.getPosition),
    PlaySound("nyan"),
    SetState("body" -> "tailAttackWarning"),
    Sleep(100),
    RepeatMillis(100,
      () => tailAttackFrac += (1-tailAttackFrac)*.3),
    () => tailAttackFrac = 1,
    Sleep(1000),
    SetState("body" -> "default"),
    RepeatMillis(1000,
      () => tailAttackFrac += (0-tailAttackFrac)*.03),
    () => tailAttackFrac = 0
  )

  /**
   * Only grounded players faint, so a player in the air when the boss lands escapes.
   */
  def StunFaintPlayers: Action = () => {
    for (pm <- getPlayerMobs) {
      if (pm.isGrounded) {
        val pml = pm.logicCache.asInstanceOf[PlayerMobLogic]
        pml.setStateFainted(pm, getScene, getWorld)
      }
    }
  }

  /**
   * Jumps with upward z velocity, tracks the player horizontally while airborne, then on landing
   * faints grounded players and shakes the screen.
   */
  def LeapAttack: Action = Sequence(
    SetState("body" -> "leap"),
    () => parts("body").mob.setShadow(true),
    SetFixedFrame("body", 0),
    PlaySound("nyan"),
    Sleep(500),
    () => npc.setZVelocity(0.5d),
    RepeatUntilSuccess(() => {
      parts("body").mob.setShadow(false)
      // Frame from z velocity: near the apex (|vz| below 1/16) frame 2, rising frame 1, falling
      // frame 3.
      if (Math.abs(npc.getZVelocity) < 0.5d/8) {
        parts("body").sprite.setFixedFrame(2)
      } else if (npc.getZVelocity > 0.0d) {
        parts("body").sprite.setFixedFrame(1)
      } else {
        parts("body").sprite.setFixedFrame(3)
      }
      // Homes toward the player at most 0.5 units per tick, e.g. a player 2 units left moves the
      // boss by -0.5.
      if (getPlayerMob.getX < npc.getX) {
        position = position.add(Math.max(getPlayerMob.getX - npc.getX, -0.5d), 0d)
      } else if (getPlayerMob.getX > npc.getX) {
        position = position.add(Math.min(getPlayerMob.getX - npc.getX, 0.5d), 0d)
      }
      // Keeps repeating until the boss touches ground again.
      npc.isGrounded
    }),
    () => parts("body").mob.setShadow(true),
    SetFixedFrame("body", 4),
    StunFaintPlayers,
    Earthquake(S),
    SetState("body" -> "default"))

  def tvFactory = (id:String) => { npcFactory(classOf[CatsielTV],Array[AnyRef](),id) }

  def TVAttack: Action = {
    // The hit flag is reset at the start of every run, so an earlier attack's hit doesn't carry
    // over.
    val hit = new Slot[Boolean](false)
    Sequence(
      (() => hit := false),
      Spawn(tvFactory),
      PlaySound("rocket_launch"),
      SetState("body" -> "firedTV"),
      Dynamic(Sequence(
            ReceivedMessage { case m:HurtMessage => {
              // Any hurt message during the 1.5s window counts, setting hit and adding one to
              // numHits.
              hit := true
              numHits := numHits.get + 1
            } }),
            Sleep(1500)),
      Selector(
            Sequence(
              () => hit.get,
              SetState("body" -> "hurt"),
              PlaySound("hurt_enemy"),
              Sleep(1000),
              Succeeder(
                Sequence(
                  () => numHits.get < 3,
                  SetState("body" -> "reload")))),
        SetState("body" -> "reload")),
      PlaySound("head_respawn"),
      Selector(
        HasSecondPhase,
        (() => numHits.get < 2),
        EnableCompassion(true)),
      () => numHits.get < 3
    )
  }

  /**
   * Repeats the attack cycle until TVAttack returns failure at three hits.
   */
  def Phase1: Action = RepeatUntilFailure(
    Sequence(
      Sleep(2000),
      TailAttack,
      Sleep(2000),
      LeapAttack,
      TVAttack))

  /**
   * Corrupts for 3 seconds, then switches state and music and keeps corrupting until the body's
   * transform animation finishes.
   */
  def GlitchOut: Action = Sequence(
    RepeatMillis(3000, Corrupt()),
    SetState("body" -> "glitchTransform",
             "screen" -> "appear"),
    SetMusic("glitch_boss"),
    ParallelUntilSuccess(
      Corrupt(100),
      WaitForAnimation("body")))

  def glitchMonsterFactory: String => Mob = (id:String) => {
    val mob = new GlitchBatMob(id)
    // Bats start at a z equal to the scene height and drop a coin when killed.
    mob.setZ(getScene.getHeight)
    mob.setCustomDrop(ItemRegistry.generate("COIN"))
    mob
  }

  def Phase2: Action = {
    val hitDir = new Slot(Direction.O)

    // Random position inside the scene, at least 3 units away from the boss
    def chooseJoystickPos = {
      var result:Vec2D = null
      // Rerolls until the point is at least 3 units from the boss; coordinates keep a 3-unit
      // margin from each scene edge.
      while ((result eq null) ||
             result.distanceTo(position) < 3) {
        result = new Vec2D(3+Math.random()*(getScene.getWidth-6),
                           3+Math.random()*(getScene.getHeight-6))
      }
      result
    }

    def SpawnJoystick = Sequence(
      () => parts("joystick").position = chooseJoystickPos,
      PlaySound("power_voop"),
      SetState("joystick" -> "warpIn"),
      WaitForAnimation("joystick"))

    def DespawnJoystick = Sequence(
      SetFixedFrame("joystick", null),
      PlaySound("power_voop2"),
      SetState("joystick" -> "warpOut"),
      WaitForAnimation("joystick"))

    Sequence(
      RepeatUntilSuccess(
        Sequence(
          SpawnJoystick,
          ParallelUntilSuccess(
            Repeater(Sequence(
              Sleep(750),
              Spawn(glitchMonsterFactory,
                    Some(RSlot(chooseJoystickPos))))),
            RepeatUntilSuccess(
              ReceivedMessage { case m:NPCMob.HurtMessage =>
                // Stores the cardinal direction of the hit, which ends the bat spawning loop.
                hitDir := m.cardinal })),
          () => {
            val joystick = parts("joystick")
            // Shows the pushed direction on the joystick: S=1, W=2, N=3, E=4; any other direction
            // leaves the frame as is.
            hitDir.get match {
              case Direction.S => joystick.sprite.setFixedFrame(1)
              case Direction.W => joystick.sprite.setFixedFrame(2)
              case Direction.N => joystick.sprite.setFixedFrame(3)
              case Direction.E => joystick.sprite.setFixedFrame(4)
              case _ =>
            }
          },
          Sleep(500),
          () => {
            // A correct hit advances progress, any wrong one restarts it, e.g. after N,N a second
            // N resets to 0 while S advances to 3.
            if (hitDir.get == glitchSequence(glitchProgress)) {
              glitchProgress += 1
              playSound("nyan")
            } else {
              glitchProgress = 0
              playSound("fart")
            }
          },
          DespawnJoystick,
          Selector(
            (() => glitchProgress < 7),
            EnableCompassion(true)),
          (
            () => glitchProgress >= 8))),
              Sleep(500))
  }

  /**
   * While the body is in a glitch state the tail is removed; otherwise the tail advances one step.
   */
  def UpdateTail: Action = Selector(
    Sequence(() => parts("body").state.startsWith("glitch"), RemoveTail),
    () => updateTailStep
  )

  // Removes the tail segments from the tip towards the base, pausing between them
  def RemoveTail: Action = () => {
    cpsIterable(numTailSegments-1 to 0 by -1).cforeach { i =>
      // Segments already removed are skipped; pauses shrink toward the base, e.g. 380ms after
      // segment 19.
      if (parts contains ("tailSegment"+i)) {
        val seg = tailSegment(i)
        seg.kill
        parts.remove("tailSegment"+i)
        sleep(i*20)
      } else cpsPass
    }
  }

  def tailSegment(i:Int) = parts("tailSegment"+i)

  /**
   * Recreates any missing segments, so the tail regrows after removal; the last index uses the
   * tailEnd part.
   */
  def createTailSegments(): Unit = {
    for (i <- 0 until numTailSegments) {
      if (!(parts contains ("tailSegment"+i))) {
        val base = if (i == numTailSegments-1) "tailEnd" else "tailSegment"
        parts("tailSegment"+i) = createPart(JSON.`object`("base", base))
        tailOffsets(i) = tailBaseJoint.add(0, -i*tailSpacingMin)
        tailSegment(i).offset = tailOffsets(i)
      }
    }
  }

  def updateTailStep(): Unit = {
    createTailSegments
    val tailAttackOffset = tailAttackTarget.subtract(position)
    val oldA = Math.sin(tailParam)
    tailParam += tailParamStep * (1+tailAttackFrac*3)
    val a = Math.sin(tailParam)
    val dA = a-oldA
    val tailSpacing = tailSpacingMin+Math.abs(Math.sin(tailParam)*Math.sin(tailParam))*(tailSpacingMax-tailSpacingMin)
    var oldJoint = tailBaseJoint
    var joint = tailBaseJoint
    var lastOffs = tailBaseJoint
    for (i <- 1 until numTailSegments) {
      val seg = tailSegment(i)
      val origOffset = tailOffsets(i)
      // Keeps the segment's direction from the previous joint, rescales it to the current spacing,
      // and twists it in proportion to the sway change and the segment index.
      var edge = origOffset.subtract(oldJoint)
      edge = edge.unit.multiply(tailSpacing)
      edge = edge.rotate(dA*tailTwist*(i))
      tailOffsets(i) = edge.add(joint)
      seg.offset = tailOffsets(i)
      val tailFrac = i/(numTailSegments-1d)
      val lerpability = Math.pow(tailFrac, 2.5d)
      // Pulls segments toward the target only when it lies on the side of the current swing or
      // within 1 unit horizontally; tailFrac^2.5 weighting makes the tip move most, up to 1.25 of
      // the gap.
      val lerp = if (
        (Math.signum(tailAttackOffset.x) == Math.signum(a)
         || Math.abs(tailAttackOffset.x) < 1.0d)) 1.25d*tailAttackFrac*lerpability
                 else 0d
      val lerpV = new Vec2D(lerp*Math.abs(a), lerp*Math.abs(a))
      seg.offset = seg.offset.add(tailAttackOffset.subtract(seg.offset).piecewiseMultiply(lerpV))
      joint = tailOffsets(i)
      oldJoint = origOffset
      val segDisp = seg.offset.subtract(lastOffs)
      val spriteAngle = Math.atan2(segDisp.y, segDisp.x)
      // Quantizes the angle into eight frames: angle 0 gives frame 2, π/2 gives 0, -π/2 gives 4.
      seg.sprite.setFixedFrame((10-Math.round(spriteAngle/(2*Math.PI)*8).asInstanceOf[Int]) % 8)
      lastOffs = seg.offset
    }

    // Decays any remaining attack pull by 1% per tick.
    tailAttackFrac *= tailAttackDecay
  }

  /**
   * While idle, the screen shows glitchProgress as its frame; in any other state the fixed frame
   * is cleared.
   */
  def UpdateScreen: Action = () => {
    val screen = parts("screen")
    screen.state match {
      case "idle" => screen.sprite.setFixedFrame(glitchProgress)
      case _      => screen.sprite.setFixedFrame(null)
    }
  }

  /**
   * The tail and screen updates are wrapped in Failer so they run on every tick; only the fight
   * sequence, which always succeeds, ends the tree.
   */
  override def behaviorTree =
    ParallelUntilSuccess(
      Failer(UpdateTail),
      Failer(UpdateScreen),
      Succeeder(Sequence(
        BossIntro,
        Phase1,
        Selector(
          Sequence(
            HasSecondPhase,
            Succeeder(
              Sequence(
                GlitchOut,
                Phase2,
                SetState("body" -> "glitchDeath",
                         "screen" -> "hidden"),
                BossDeath))),
          Succeeder(
            Sequence(
              SetState("body" -> "hurt"),
              BossDeath))))))

}
