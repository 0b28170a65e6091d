/*
 * Drives a crab boss through a behavior tree made from the scripting combinators, with sprite
 * parts such as "body", "legs", the two claws and "beam" switched by named states. Phase1 mixes
 * side-to-side movement with claw attacks and forward charges until both claws have taken a weak
 * hit, then with mouth attacks until the mouth is hit. behaviorTree then runs GlitchOut and Phase2
 * only when HasSecondPhase holds; otherwise it shows the hurt pose. In Phase2 the claws orbit the
 * body while it wanders and attacks. Each phase keeps its own Slots for damage flags and
 * Alternator positions, and the tree reads and writes them.
 */
package scripts.boss

import java.util.Random

import net.bytten.gameutil.{Direction, RandUtil, Vec2D}
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.SpritePart
import net.bytten.inceptus.scripting.behavior._

import scala.collection.JavaConversions._

class Crabaddon extends BossScript("/sprites/boss/crabaddon/crabaddon.parts.json") {
  import Action._

  /**
   * Damage types that count as a hit on an exposed weak spot; weakTo also requires the hit to come
   * from the north.
   */
  val weakTypes = Set("arrow_touch", "silver_arrow_touch", "powered_arrow_touch", "powered_silver_arrow_touch")
  /**
   * True only while the player's x lies strictly within one unit of the box centre: with the
   * centre at 10, x = 9.5 passes and x = 11 does not.
   */
  def PlayerLinedUp: Action = () => {
    val playerPos = getPlayerMob.getPosition
    playerPos.x > boundBox.center.x - 1 && playerPos.x < boundBox.center.x + 1
  }

  def weakTo(msg: HurtMessage) = (weakTypes contains msg.damageType) && msg.cardinal == Direction.N

  /**
   * initialVector is read once, when the factory is built, so every bubble made by one factory
   * starts with the same vector.
   */
  def bubbleFactory(initialVector: RSlot[Vec2D]): (String) => Mob =
    npcFactory(classOf[Bubble], initialVector.get) _

  /**
   * State names for each step of a claw attack, so Phase1 and Phase2 can share ClawAttack with
   * different animations.
   */
  case class ClawAttackStates(
      bodyAngry: String,
      legsAngry: String,
      clawOpening: String,
      bodyHurt: String,
      legsHurt: String,
      clawClosingDamaged: String,
      bodyIdle: String,
      clawClosingLaunching: String)

  /**
   * Opens the claw, then Dynamic runs two branches. The first waits for a weak hit, marks the claw
   * damaged and plays the hurt reaction. The second waits 2000 ms, closes the claw and launches
   * two bubbles from it, one towards (-1,+1) and one towards (+1,+1).
   */
  def ClawAttack(states: ClawAttackStates, partName: String, clawDamaged: WSlot[Boolean]): Action =
    Sequence(
      SetState(
        "body" -> states.bodyAngry,
        "legs" -> states.legsAngry,
        partName -> states.clawOpening
      ),
      PlaySound("suck"),
      Dynamic(
        Sequence(
          ReceivedMessage { case message: HurtMessage if weakTo(message) => },
          () => {
            println("ouch")
            // Nothing in this script sets the flag back to false, so a hit claw is never picked
            // again by the usable checks in that phase.
            clawDamaged := true
          },
          SetState(
            "body" -> states.bodyHurt,
            "legs" -> states.legsHurt,
            partName -> states.clawClosingDamaged),
          PlaySound("hurt_enemy"),
          Jump(),
          Sleep(1000)),
        Sequence(
          Sleep(2000),
          SetState(
            "body" -> states.bodyIdle,
            partName -> states.clawClosingLaunching),
          PlaySound("fireball"),
          Spawn(bubbleFactory(RSlot(new Vec2D(-1, +1))), Some(RSlot(parts(partName).position))),
          Spawn(bubbleFactory(RSlot(new Vec2D(+1, +1))), Some(RSlot(parts(partName).position))),
          WaitForAnimation(partName)
        )))

  /**
   * True when the inventory holds neither bow type, or when the bow found has an argument of zero.
   */
  def PlayerNeedsArrow: Action = () => {
    val bow = getInventory.getAny(Array("BOW","SILVER_BOW"))
    bow == null || bow.getArgument == 0
  }
  /**
   * Picks a point at least one unit inside each edge: with a scene width of 20, x falls in [1,
   * 19).
   */
  def DropArrow: Action = () => {
    val pos = new Vec2D(Math.random * (getScene.getWidth-2) + 1,
                        Math.random * (getScene.getHeight-2) + 1)
    val drop = ItemRegistry.generate("ARROW")
    val pickup = new PickupMob(getScene.makeMobId, drop)
    pickup.setPosition(pos)
    pickup.setFallFromSky(true)
    getScene.addMob(pickup)
  }

  case class ForwardChargeStates(
      bodyAngry: String,
      legsAngry: String,
      bodyCharge: String,
      legsCharge: String,
      bodyIdle: String,
      legsIdle: String,
      legsReturn: String)

  /**
   * Telegraphs for 1000 ms, then three parallel south steps run until one fails, meaning the boss
   * cannot go further. Succeeder keeps that stop from failing the whole charge. After the quake
   * and a possible arrow drop, the north step runs with a jump until the jump ends, because Failer
   * stops the step from ever ending the parallel. The boss then walks north until blocked.
   */
  def ForwardCharge(states: ForwardChargeStates): Action =
    Sequence(
      // signal incoming attack
      SetState(
        "body" -> states.bodyAngry,
        "legs" -> states.legsAngry
      ),
      PlaySound("crab_chargeup"),
      Sleep(1000),
      SetState(
        "body" -> states.bodyCharge,
        "legs" -> states.legsCharge
      ),
      PlaySound("long_sweep"),
      // charge down to the bottom of the room
      Succeeder(
        ParallelUntilFailure(
          StepDir(Direction.S),
          StepDir(Direction.S),
          StepDir(Direction.S)
        )),
      // stop the charge
      SetState(
        "body" -> states.bodyIdle,
        "legs" -> states.legsIdle
      ),
      PlaySound("mob_bounce"),
      NonBlockingEarthquake(Direction.S, 120, playSound=false),
      Succeeder(
        Sequence(
          PlayerNeedsArrow,
          DropArrow
        )),
      ParallelUntilSuccess(
        Failer(StepDir(Direction.N)),
        JumpAndWait()),
      Sleep(500),
      SetState(
        "legs" -> states.legsReturn
      ),
      RepeatUntilFailure(StepDir(Direction.N)),
      SetState(
        "legs" -> states.legsIdle
      ),
      Sleep(500)
    )

  /**
   * Two loops share attackAlt, so the mouth loop picks up the attack cycle where the claw loop
   * stopped.
   */
  def Phase1: Action = {
    val clawAttackStates = ClawAttackStates(
      bodyAngry = "angry", legsAngry = "default",
      clawOpening = "opening",
      bodyHurt = "hurt", legsHurt = "hurt",
      clawClosingDamaged = "closingDamaged",
      bodyIdle = "default",
      clawClosingLaunching = "closingLaunching")
    val forwardChargeStates = ForwardChargeStates(
      bodyAngry = "angryPreCharge",
      legsAngry = "default",
      bodyCharge = "angry",
      legsCharge = "chargeRight",
      bodyIdle = "default",
      legsIdle = "default",
      legsReturn = "moveLeft"
    )

    // Used by Alternator to take turns between the left and right claw while both are usable.
    val clawIndex = new Slot(0)
    val leftClawDamaged = new Slot(false)
    val rightClawDamaged = new Slot(false)

    val attackAlt = new Slot(0)

    def ClawAttackLeft = ClawAttack(clawAttackStates, "leftClaw", leftClawDamaged)
    def ClawAttackRight = ClawAttack(clawAttackStates, "rightClaw", rightClawDamaged)

    def LeftUsable: Action = () => !leftClawDamaged.get
    def RightUsable: Action = () => !rightClawDamaged.get

    // Cases are tried in order: both claws usable means alternate; otherwise use whichever one is
    // still undamaged.
    def ClawAttackEither = Switch(
      Sequence(
        LeftUsable,
        RightUsable) -> Alternator(clawIndex, ClawAttackLeft, ClawAttackRight),
      LeftUsable -> ClawAttackLeft,
      RightUsable -> ClawAttackRight)

    // The final check fails once both flags are true, and that failure ends the first
    // RepeatUntilFailure.
    def ClawAttackAndCheck() = Sequence(
      ClawAttackEither,
      // abort the rest of the attack if both claws are damaged
      () => !leftClawDamaged.get || !rightClawDamaged.get)

    def MouthAttack() = {
      val dir = new Slot(Direction.O)

      Sequence(
        SetState(
          "body" -> "mouthOpening",
          "legs" -> "default"
        ),
        PlaySound("suck"),
        Inverter(Dynamic(
          Sequence(
            ReceivedMessage { case message: HurtMessage if weakTo(message) => },
            () => println("ouch"),
            SetState(
              "body" -> "hurt",
              "legs" -> "hurt",
              "leftClaw" -> "hurtDamaged",
              "rightClaw" -> "hurtDamaged",
              "beam" -> "off"
            ),
            PlaySound("hurt_enemy"),
            Jump(),
            Sleep(1000)
          ),
          Failer(
            ParallelUntilSuccess(
              // keep spraying until the charge finishes
              Failer(Sequence(
                Sleep(1500),
                Repeater(Sequence(
                  PlaySound("spray"),
                  Sleep(250))))),
              Sequence(
                Succeeder(
                  Sequence(
                    Sleep(1500),
                    Switch(HasSecondPhase -> Sequence(), Success -> EnableCompassion(true)),
                    SetState("beam" -> "on"),
                    GetPlayerDirectionX(dir),
                    SetLegsState(charging = true, dir = dir),
                    ParallelUntilFailure(
                      StepDir(dir),
                      StepDir(dir)
                    ))),
                SetState(
                  "body" -> "mouthClosing",
                  "beam" -> "off",
                  "legs" -> "default"
                ),
                Sleep(500))))))
      )
    }

    // IsLeft holds for E, and IsRight is its inverse, so every direction other than E counts as
    // right.
    def IsLeft(dir: RSlot[Direction]): Action =
      () => dir.get == Direction.E
    def IsRight(dir: RSlot[Direction]): Action =
      Inverter(IsLeft(dir))
    // Maps the direction to leg animations: E gives chargeRight or moveRight, anything else gives
    // chargeLeft or moveLeft.
    def SetLegsState(charging: Boolean, dir: RSlot[Direction]) =
      if (charging)
        Switch(
          IsLeft(dir) -> SetState("legs" -> "chargeRight"),
          IsRight(dir) -> SetState("legs" -> "chargeLeft"))
      else
        Switch(
          IsLeft(dir) -> SetState("legs" -> "moveRight"),
          IsRight(dir) -> SetState("legs" -> "moveLeft"))

    // For 3000 ms the boss walks in the player's horizontal direction until blocked, then turns
    // around at each wall.
    def MoveAround() = {
      val dir = new Slot(Direction.O)

      RepeatMillis(3000,
        Sequence(
          SetState(
            "body" -> "default"
          ),
          GetPlayerDirectionX(dir),
          SetLegsState(charging = false, dir = dir),
          // move toward the player until reaching a wall
          RepeatUntilFailure(
            StepDir(dir)
          ),
          // then keep turning around at each wall
          RepeatUntilFailure(
            Sequence(
              () => { dir := dir.get.opposite },
              SetLegsState(charging = false, dir = dir),
              RepeatUntilFailure(
                StepDir(dir)))))
      )
    }

    Sequence(
      RepeatUntilFailure(
        Sequence(
          MoveAround(),
          Alternator(attackAlt,
            ClawAttackAndCheck(),
            ForwardCharge(forwardChargeStates),
            ClawAttackAndCheck(),
            ClawAttackAndCheck(),
            ForwardCharge(forwardChargeStates)))),
      RepeatUntilFailure(
        Sequence(
          MoveAround(),
          Alternator(attackAlt,
            MouthAttack(),
            ForwardCharge(forwardChargeStates),
            MouthAttack(),
            MouthAttack(),
            ForwardCharge(forwardChargeStates)))))
  }

  /**
   * Both offsets use sines, and X is shifted by a quarter turn. With equal frequencies the claw
   * traces an ellipse around the root. At start, phase 0 puts the claw at (+amplitudeX, 0) and
   * phase π puts it at (-amplitudeX, 0), so the two claws sit opposite each other.
   */
  def p2ClawController(clawPhase: Double)(part: SpritePart): Action = {
    val startTime = part.now
    val phaseX = clawPhase+Math.PI/2
    val phaseY = clawPhase

    // Frequencies and amplitudes come from the part's "phase2ClawController" config entry.
    val controllerConfig = part.config.get("phase2ClawController")
    val frequencyX = controllerConfig.getDouble("frequencyX")
    val frequencyY = controllerConfig.getDouble("frequencyY")
    val amplitudeX = controllerConfig.getDouble("amplitudeX")
    val amplitudeY = controllerConfig.getDouble("amplitudeY")

    // each frame, sway the claw around the root part
    unitCodeToAction {
      // The loop never exits by itself. suspend yields once per frame, and the loop stops only
      // when the enclosing parallel stops.
      while (true) {
        val seconds = (part.now - startTime)/1000.0
        // Copies the root's z each frame so the claw draws at the same depth as the body.
        part.z = root.z
        part.position = root.position.add(new Vec2D(
          Math.sin(seconds * frequencyX + phaseX) * amplitudeX,
          Math.sin(seconds * frequencyY + phaseY) * amplitudeY))
        suspend
      }
    }
  }

  /**
   * Shows the hurt pose, corrupts for 3000 ms and switches the music. It then corrupts alongside
   * the body's glitch animation until that animation ends.
   */
  def GlitchOut: Action =
    Sequence(
      SetState(
        "body" -> "hurt",
        "legs" -> "hurt",
        "leftClaw" -> "hurtDamaged",
        "rightClaw" -> "hurtDamaged"
      ),
      RepeatMillis(3000, Corrupt()),
      SetMusic("glitch_boss"),
      SetState(
        "body" -> "glitching",
        "legs" -> "glitch",
        "leftClaw" -> "glitching",
        "rightClaw" -> "glitching"
      ),
      ParallelUntilSuccess(
        Corrupt(100),
        WaitForAnimation("body"))
    )

  /**
   * mouthDamaged is the flag that ends this phase.
   */
  def Phase2: Action = {
    val clawAttackStates = ClawAttackStates(
      bodyAngry = "glitchIdle", legsAngry = "glitch",
      clawOpening = "glitchOpening",
      bodyHurt = "glitchHurt", legsHurt = "glitch",
      clawClosingDamaged = "glitchClosingDamaged",
      bodyIdle = "glitchIdle",
      clawClosingLaunching = "glitchClosingLaunching")
    val forwardChargeStates = ForwardChargeStates(
      bodyAngry = "glitchAngryPreCharge",
      legsAngry = "glitch",
      bodyCharge = "glitchIdle",
      legsCharge = "glitch",
      bodyIdle = "glitchIdle",
      legsIdle = "glitch",
      legsReturn = "glitch"
    )

    val clawIndex = new Slot(0)
    val leftClawDamaged = new Slot(false)
    val rightClawDamaged = new Slot(false)
    val mouthDamaged = new Slot(false)

    // Repeats each tick until the orbiting claw is on the body's right before attacking with it.
    def ClawAttackLeft = Sequence(
      RepeatUntilSuccess(PartOnRight(parts("leftClaw"))),
      ClawAttack(clawAttackStates, "leftClaw", leftClawDamaged))
    def ClawAttackRight = Sequence(
      RepeatUntilSuccess(PartOnRight(parts("rightClaw"))),
      ClawAttack(clawAttackStates, "rightClaw", rightClawDamaged))
    // True when the part is more than 2 units right of the body and has a larger y. Body at
    // (10,5): a claw at (12.5,6) passes; one at (11,6) does not.
    def PartOnRight(part: RSlot[SpritePart]): Action = () =>
      part.position.x > position.x+2 && part.position.y > position.y

    // A weak hit sets mouthDamaged. Otherwise the beam stays on for 3000 ms with a spray sound
    // every 250 ms, and Succeeder keeps the branch from failing.
    def MouthAttack() = {
      Sequence(
        SetState(
          "body" -> "glitchMouthOpen"
        ),
        PlaySound("suck"),
        Dynamic(
          Sequence(            // --- damage taken
            ReceivedMessage { case message: HurtMessage if weakTo(message) => },
            () => println("ouch"),
            () => mouthDamaged := true,
            SetState(
              "body" -> "glitchHurt",
              "leftClaw" -> "glitchHurt",
              "rightClaw" -> "glitchHurt",
              "beam" -> "off"
            ),
            PlaySound("hurt_enemy"),
            Jump()
          ),
          Succeeder(Sequence(
            Sleep(1500),
            EnableCompassion(true),
            SetState("beam" -> "on"),
            ParallelUntilSuccess(
              // spray while the beam is on
              Failer(Sequence(
                PlaySound("spray"),
                Sleep(250))),
              Sleep(3000)),
            SetState(
              "body" -> "glitchIdle",
              "beam" -> "off"
            )))))
    }

    // The mouth is attacked only after both claws are damaged, since the claw cases come first.
    def DamageableAttack() = Switch(
      Sequence(new False(leftClawDamaged), new False(rightClawDamaged)) -> Alternator(clawIndex,
        ClawAttackLeft,
        ClawAttackRight),
      new False(leftClawDamaged) -> ClawAttackLeft,
      new False(rightClawDamaged) -> ClawAttackRight,
      new False(mouthDamaged) -> MouthAttack())

    val attackAlt = new Slot(0)
    // A fixed five-step cycle of charges and damageable attacks, advanced through attackAlt.
    def Attack() = Alternator(attackAlt,
      ForwardCharge(forwardChargeStates),
      DamageableAttack(),
      ForwardCharge(forwardChargeStates),
      DamageableAttack(),
      DamageableAttack())

    val direction = new Slot(new Vec2D(0,0))
    val distance = new Slot(0d)

    // Each leg picks W or E at random and travels a distance in [4, scene width), reduced by the
    // mob's speed on each step.
    val r = new Random
    val minDistance = 4
    val maxDistance = getScene.getWidth

    // The claw controllers never finish, so the parallel ends only when the main sequence fails.
    // It fails at its final check once the mouth is damaged. The attack loop is wrapped in Failer,
    // so ending it also stops the endless wandering.
    Succeeder(
      ParallelUntilFailure(
        ControlPart("leftClaw", p2ClawController(Math.PI)),
        ControlPart("rightClaw", p2ClawController(0)),
        Sequence(    //---- main body sequence
          SetState(
            "body" -> "glitchIdle",
            "legs" -> "glitch",
            "leftClaw" -> "glitchClosed",
            "rightClaw" -> "glitchClosed"
          ),
          Sleep(500),
          Succeeder(ParallelUntilFailure(
            Repeater(Sequence(
              () => direction :=
                RandUtil.uniformChoice(r, List(Direction.W, Direction.E)).toVec2D,
              () => distance := minDistance + Math.random()*(maxDistance-minDistance),
              RepeatUntilFailure(Sequence(
                () => distance > 0,
                Step(direction),
                () => distance := distance - root.mob.getSpeed
              )))),
            Failer(RepeatUntilFailure(
              Sequence(
                Sleep(3000),
                Attack(),
                () => !mouthDamaged.get))))),
          () => !mouthDamaged.get)))
  }

  /**
   * Intro, Phase1, then either GlitchOut with Phase2 or the hurt pose when there is no second
   * phase, and finally death.
   */
  override def behaviorTree: Sequence = {
    Sequence(
        BossIntro,
        Phase1,
        Switch(
          HasSecondPhase -> Sequence(
            GlitchOut,
            Phase2,
            SetState(
              "body" -> "glitchHurt",
              "leftClaw" -> "glitchHurt",
              "rightClaw" -> "glitchHurt"
            )),
          Success -> SetState(
            "body" -> "hurt",
            "legs" -> "hurt",
            "leftClaw" -> "hurtDamaged",
            "rightClaw" -> "hurtDamaged"
          )),
        BossDeath
      )
  }
}
