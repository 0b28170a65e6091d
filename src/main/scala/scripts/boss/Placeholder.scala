/*
 * Scripts a two-phase boss as a behavior tree. behaviorTree runs the intro, then Phase1, then
 * either GlitchOut and Phase2 or a plain hurt pose, and then the death sequence. Each phase mixes
 * crawling with claw missiles and beams, and counts weak hits down from three in its own Slot.
 * Hits are HurtMessages filtered by weakTo. In Phase2 the claws are also moved on their own by
 * p2ClawController.
 */
package scripts.boss

import net.bytten.gameutil.Direction
import net.bytten.gameutil.RandUtil
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.SpritePart
import net.bytten.inceptus.scripting.behavior.Action
import net.bytten.inceptus.scripting.behavior.Action.suspend
import net.bytten.inceptus.scripting.behavior.Alternator
import net.bytten.inceptus.scripting.behavior.Dynamic
import net.bytten.inceptus.scripting.behavior.Failer
import net.bytten.inceptus.scripting.behavior.Failure
import net.bytten.inceptus.scripting.behavior.Inverter
import net.bytten.inceptus.scripting.behavior.RepeatUntilFailure
import net.bytten.inceptus.scripting.behavior.RepeatUntilSuccess
import net.bytten.inceptus.scripting.behavior.Repeater
import net.bytten.inceptus.scripting.behavior.RSlot
import net.bytten.inceptus.scripting.behavior.Slot
import net.bytten.inceptus.scripting.behavior.Success
import net.bytten.inceptus.scripting.behavior.Succeeder
import net.bytten.inceptus.scripting.behavior.Switch
import net.bytten.inceptus.scripting.behavior.ParallelUntilSuccess
import net.bytten.inceptus.scripting.behavior.Sequence
import net.bytten.inceptus.scripting.behavior.ParallelUntilFailure
import net.bytten.inceptus.scripting.behavior.boolFuncToAction2
import net.bytten.inceptus.scripting.behavior.unitFuncToAction2
import net.bytten.inceptus.scripting.behavior.unitCodeToAction
import net.bytten.inceptus.scripting.behavior.slotToValue
import net.bytten.inceptus.scripting.behavior.slotToRSlot
import net.bytten.inceptus.scripting.behavior.slotToWSlot
import java.util.Random
import scala.collection.JavaConversions._

/**
 * Sprite parts such as body, leftClaw, rightClaw, leftBeam and rightBeam come from the JSON file
 * passed to BossScript.
 */
class Placeholder extends BossScript("/sprites/boss/placeholder/default.parts.json") {
  import Direction._
  import NPCMob.HurtMessage
  
  val weakTypes = Set("arrow_touch", "silver_arrow_touch")
  /**
   * Succeeds when the player's x lies strictly within one unit of the boss's bounding-box center,
   * and y is ignored: with the center at x 10, a player at 10.9 passes but one at 11 does not.
   */
  def PlayerLinedUp: Action = { () =>
    val playerPos = getPlayerMob.getPosition
    playerPos.x > boundBox.center.x-1 && playerPos.x < boundBox.center.x+1 
  }
  /**
   * A hit counts only if both hold: its damage type is in weakTypes and its cardinal is N. A
   * matching arrow with any other cardinal is ignored by both phases' message filters.
   */
  def weakTo(msg: HurtMessage) =
    weakTypes.contains(msg.damageType) && msg.cardinal == Direction.N
  
  /**
   * Partially applies npcFactory to HeatSeeker, giving the String => Mob function that both claw
   * Spawn calls use.
   */
  def missileFactory: String => Mob =
    npcFactory(classOf[HeatSeeker])(_)
  
  def Phase1: Action = {
    // Refreshed by GetPlayerDirection each step. Only its x is kept before snapping to a cardinal,
    // so the approach is always an east or west step.
    val dirToPlayer = new Slot(new Vec2D(0,0))
    // Three weak hits end the phase, through the hits > 0 check at the end of each pass.
    val hits = new Slot(3)
    // Built once outside the tree, so the Alternator's state carries over between attack rounds
    // and passes.
    val alternator = new Slot(0)
    
    // Each pass resets the pose, crawls east and then west until Step fails, and steps toward the
    // player until PlayerLinedUp. It then opens the claws and runs the hurt branch alongside the
    // attack branch. When the final check fails at zero hits, the outer loop and the phase end.
    RepeatUntilFailure(Sequence(

      /* Reset boss to default state */
      SetState(
        "body" -> "default",
        "leftClaw" -> "default",
        "rightClaw" -> "default"
      ),
      Sleep(500),
      SetState("body" -> "right"),
      /* Crawl in each direction to reach a corner */
      RepeatUntilFailure(Step(E.toVec2D)),
      SetState("body" -> "left"),
      RepeatUntilFailure(Step(W.toVec2D)),
      /* Crawl until player is lined up */
      SetState("body" -> "right"),
      RepeatUntilSuccess(Sequence(
        GetPlayerDirection(dirToPlayer),
        Step(dirToPlayer.map(d => new Vec2D(d.x, 0).nearestCardinalDirection.toVec2D)),
        PlayerLinedUp
      )),
      SetState(
        "body" -> "default",
        "leftClaw" -> "opening",
        "rightClaw" -> "opening"
      ),
      Dynamic(Sequence(
        ReceivedMessage {
          // The hurt branch waits here, while the attack branch keeps firing.
          case msg: HurtMessage if weakTo(msg) =>
        },
        { () => println("ouch") },
        { () => hits := hits - 1 },
        SetState(
          "body" -> "hurt",
          "leftClaw" -> "closing",
          "rightClaw" -> "closing"
        ),
        PlaySound("hurt_enemy"),
        Jump,
        Sleep(1000)
      ), Sequence(
        Sleep(2000),
        Alternator(alternator, Sequence(
          SetState(
            "leftClaw" -> "closing",
            "rightClaw" -> "closing"
          ),
          Spawn(missileFactory, Some(parts("leftClaw").position)),
          Spawn(missileFactory, Some(parts("rightClaw").position)),
          WaitForAnimation("leftClaw")
        ), Sequence(
          SetState("rightBeam" -> "on", "leftBeam" -> "on"),
          Sleep(3000),
          SetState("rightBeam" -> "off", "leftBeam" -> "off"),
          Sleep(500)
        ))
      )),
      { () => hits > 0 }
      
    ))
  }
  
  /**
   * Builds an endless action that moves one claw on a sine path around the root part, with sizes
   * and speeds read from the part's config.
   */
  def p2ClawController(clawPhase: Double)(part: SpritePart): Action = unitCodeToAction {
    val startTime = part.now
    // X leads Y by π/2, so with equal frequencies the claw traces an ellipse. At t=0 with
    // clawPhase 0, x is +amplitudeX and y is 0, while clawPhase π gives -amplitudeX, so the claws
    // start on opposite sides.
    val phaseX = clawPhase + math.Pi/2
    val phaseY = clawPhase
    
    // The config is read once, when the action starts, and must hold these four doubles under
    // phase2ClawController.
    val controllerConfig = part.config.get("phase2ClawController")
    val frequencyX = controllerConfig.getDouble("frequencyX")
    val frequencyY = controllerConfig.getDouble("frequencyY")
    val amplitudeX = controllerConfig.getDouble("amplitudeX")
    val amplitudeY = controllerConfig.getDouble("amplitudeY")
    
    /* Sway the part around the body on a sine path, once per tick */
    while (true) {
      val seconds = (part.now - startTime) / 1000.0
      // The claw is kept at the body's depth every tick.
      part.z = root.z 
      part.position = root.position.add(
        new Vec2D(
          Math.sin(seconds*frequencyX + phaseX) * amplitudeX,
          Math.sin(seconds*frequencyY + phaseY) * amplitudeY
        )
      )
      // The loop has no exit, so this action never finishes on its own.
      suspend()
    }
  }
  
  /**
   * Shows the hurt pose, corrupts for three seconds, switches the music, then keeps corrupting
   * until the body's glitchOut animation finishes.
   */
  def GlitchOut: Action = Sequence(
    SetState("body" -> "hurt"),
    RepeatMillis(3000, Corrupt()),
    SetMusic("glitch_boss"),
    SetState(
      "body" -> "glitchOut",
      "leftClaw" -> "default",
      "rightClaw" -> "default"
    ),
    ParallelUntilSuccess(Corrupt(100), WaitForAnimation("body"))
  )
  
  def Phase2: Action = {
    val hits = new Slot(3)
    val direction = new Slot(new Vec2D(0,0))
    // Each walk picks W or E and a distance from minDistance up to the scene width. The walk steps
    // while the distance is positive and subtracts the mob speed each step: 5 at speed 2 gives
    // steps at 5, 3 and 1. A failed Step also ends the walk early.
    val distance = new Slot(0.0)
    val alternator = new Slot(0)
    val r = new Random
    val minDistance = 4
    val maxDistance = getScene.getWidth
    
    // The claw controllers run beside the main sequence. The closing hits > 0 check fails at zero,
    // and Succeeder turns the resulting failure into success for behaviorTree.
    Succeeder(ParallelUntilFailure(
      ControlPart("leftClaw", p2ClawController(math.Pi)),
      ControlPart("rightClaw", p2ClawController(0.0)), 
    
      Sequence(
        SetState(
          "body" -> "phase2",
          "leftClaw" -> "default",
          "rightClaw" -> "default"
        ),
        Sleep(500),
        Succeeder(ParallelUntilFailure(
          Repeater(Sequence(
            { () => direction := RandUtil.uniformChoice(r, List(Direction.W, Direction.E)).toVec2D },
            { () => distance := minDistance + (Math.random * (maxDistance - minDistance)) },
            RepeatUntilFailure(Sequence(
              { () => distance > 0 },
              Step(direction),
              { () => distance := distance - root.mob.getSpeed }
            ))
          )), 
          Failer(RepeatUntilFailure(Sequence(
            Sleep(3000),
            SetState("leftClaw" -> "opening", "rightClaw" -> "opening"),
            Inverter(Dynamic(
              ReceivedMessage {
                // Inverter flips the window's result. When the two-second branch ends in Failure,
                // the result becomes success and the attack runs. Otherwise the attack loop ends,
                // and Failer makes the inner parallel fail so control reaches the hit handling.
                case msg: HurtMessage if weakTo(msg) =>
              },
              Sequence(
                Sleep(2000),
                Failure
              )
            )),
            Alternator(alternator,
              Sequence(
                Spawn(missileFactory, Some(parts("leftClaw").position)),
                Spawn(missileFactory, Some(parts("rightClaw").position)),
                SetState("leftClaw" -> "closing", "rightClaw" -> "closing")
              ), Sequence(
                SetState("rightBeam" -> "on", "leftBeam" -> "on"),
                Sleep(3000),
                SetState("rightBeam" -> "off", "leftBeam" -> "off"),
                Sleep(500)
              )
            )
          )))
        )),
      
        { () => hits := hits - 1 },
        SetState(
          "body" -> "phase2Hurt",
          "leftClaw" -> "closing",
          "rightClaw" -> "closing"
        ),
        PlaySound("hurt_enemy"),
        Jump,
      
        Sleep(3000),
        { () => hits > 0 }
      )
      
    ))
  }
  
  /**
   * Switch takes the HasSecondPhase branch when it succeeds, otherwise the Success default. Either
   * way a hurt pose is set before BossDeath.
   */
  override def behaviorTree = Sequence(
    
    BossIntro,
    Phase1,
    Switch(
      HasSecondPhase -> Sequence(
        GlitchOut,
        Phase2,
        SetState("body" -> "phase2Hurt")
      ),
      Success -> SetState("body" -> "hurt")
    ),
    BossDeath
    
  )
}
