/*
 * Scripts a boss made of a head part plus body segments, with the order of segments kept in
 * segmentKeys and the parts themselves in parts. behaviorTree runs the phases in order: Phase1,
 * then Phase2, then either GlitchOut and GlitchPhase or BossDeath. Alongside the phases,
 * UpdateSegments resumes whatever Action sits in segmentController, and ControlSegments and the
 * movement actions swap that controller. Tile functions take a position and a tick and return an
 * optional tile, and they are handed to ControlTileProp while an attack runs. Each hit removes the
 * last body segment, and the phase loops end once too few segments remain.
 */
package scripts.boss

import net.bytten.gameutil.{Direction, Rect2I, Vec2D, Vec2I}
import net.bytten.inceptus.model.mob.{NPCMob, ParticleEffectMob, StarfishMob}
import net.bytten.json.JSON
import scripts.misc.tileprops._
import net.bytten.inceptus.scripting.behavior._
import java.util.Random

class Sandolphin
    extends BossScript("/sprites/boss/sandolphin/sandolphin.parts.json") {

  /**
   * Leaves the outermost ring of tiles as None and fills every interior tile with water; on a
   * 20x12 scene, x 1..18 and y 1..10 become water.
   */
  override val backgroundTileProp = new TileProp(gradual { (pos, t) =>
    if (pos.x < 1 || pos.y < 1 ||
        pos.x >= getScene.getWidth-1 || pos.y >= getScene.getHeight-1) {
      None
    } else {
      Some("water": TileIndex)
    }
  })

  /**
   * Spacing that both segment controllers ease currentSegmentDistance toward, closing 20% of the
   * remaining gap on each call.
   */
  val targetSegmentDistance = 0.8
  var currentSegmentDistance = 0.0
  /**
   * Head first, tail last; BreakSegment removes from the tail end and InitSegments rebuilds the
   * list, so index i in segments follows this order.
   */
  var segmentKeys: List[String] = List("head")

  def segments = segmentKeys map { parts(_) }

  /**
   * Slides a width-by-height block one column every 4 ticks, wrapping over getWidth+width columns
   * so the block fully leaves before it comes back. With scene width 20 and width 5, platformX0 is
   * -5 at t=0, 5 at t=40, and wraps after t=100. A negative dir mirrors the travel to
   * right-to-left. y and dir are slots read on every call, so Phase2 can change them between runs.
   */
  def movingPlatform(width: Int, height: Int, y: RSlot[Int], dir: RSlot[Int])(pos: Vec2I, t: Int): Option[TileIndex] = {
    val moduloW = getScene.getWidth + width
    val platformX0 = ((t/4)%(moduloW) - width)
    val platformX = if (dir < 0) getScene.getWidth - width - platformX0 else platformX0
    if (pos.x >= platformX && pos.x < platformX + width &&
        pos.y >= y.get && pos.y < y.get + height) {
      Some(0)
    } else None
  }

  /**
   * Draws a pulsing ellipse of deep water around the root and skips the border. The radius swings
   * between 1.5 and 4.5 over 120 ticks. Scaling y by 18 against x by 9 gives x²+4y² ≤ r², so at
   * r=3 the pool reaches 3 tiles sideways but only 1.5 up and down.
   */
  def deepWater(pos: Vec2I, t: Int): Option[TileIndex] = {
    if(pos.x < 1 || pos.y < 1 ||
        pos.x >= getScene.getWidth-1 || pos.y >= getScene.getHeight-1) {
      None
    } else {
      val center = root.position
      // Measures from the tile centre, hence the half-tile offset.
      val delta = pos.toVec2D.add(0.5, 0.5).subtract(center)
      val radius = 3 + (1.5*Math.sin(t*Math.PI/60))
      if (delta.x*9*(delta.x*9) + delta.y*18*(delta.y*18) <= radius*9*(radius*9)) {
        Some("deep_water")
      } else None
    }
  }

  /**
   * Builds a plus-shaped floor from two centre columns and one centre row, kept two tiles in from
   * each edge; on a 20-wide scene the columns are x=9 and x=10.
   */
  def crossFloor(pos: Vec2I, t: Int): Option[TileIndex] = {
    if (pos.x < 2 || pos.x >= getScene.getWidth-2 ||
        pos.y < 2 || pos.y >= getScene.getHeight-2) None
    else if (pos.x == getScene.getWidth/2-1 || pos.x == getScene.getWidth/2) Some(0)
    else if (pos.y == getScene.getHeight/2) Some(0)
    else None
  }

  /**
   * Marks the ring one tile in from the edge with floor_1; backgroundTileProp counts this ring as
   * interior water.
   */
  def borderFloor(pos: Vec2I, t: Int): Option[TileIndex] = {
    if (pos.x == 1 || pos.x == getScene.getWidth-2) Some("floor_1")
    else if (pos.y == 1 || pos.y == getScene.getHeight-2) Some("floor_1")
    else None
  }

  /**
   * Fires count starfish, turning by angularStep after each one. When stepTime is above 0, shots
   * are spaced by sleep(stepTime) with a sound on each. When it is 0, each shot only yields
   * through cpsPass and one sound plays at the end. Phase2's 50 shots at 0.12566 rad make exactly
   * one full turn.
   */
  def FireStarfishAllAround(initAngle: RSlot[Double],
                            angularStep: RSlot[Double],
                            count: RSlot[Int],
                            stepTime: RSlot[Int],
                            anchor: Option[String] = None): Action =
    () => {
      val head = parts("head")

      // A head that is already glitching or attack-continuous skips the windup, so chained bursts
      // do not replay it.
      if (head.state != "glitch" && head.state != "attack-continuous")
        head.state = "attack-windup"
      // Suspends until something else moves the head off attack-windup.
      while (head.state == "attack-windup") Action.suspend
      if (head.state != "glitch")
        head.state = "attack-continuous"

      var angle = initAngle.get
      var countDone = 0
      while (countDone < count.get) {
        Action.runToFinish(FireStarfishAngle(angle, false, anchor))
        angle += angularStep.get
        if (stepTime.get > 0) {
          playSound("rapidfire")
          sleep(stepTime.get)
        } else {
          cpsPass
        }
        countDone += 1
      }
      if (stepTime.get == 0) playSound("rapidfire")
    }

  /**
   * Turns radians into a unit vector, with 0 pointing along +x, and fires one shot along it.
   */
  def FireStarfishAngle(angle: RSlot[Double], sound: Boolean = true, anchor: Option[String] = None): Action = () => {
    val dir = new Vec2D(Math.cos(angle), Math.sin(angle))
    Action.runToFinish(FireStarfish(dir, sound, anchor))
  }

  /**
   * Shifts the spawn point a quarter tile along the facing x and subtracts the head's z from y, on
   * top of the head's own offset.
   */
  def shootOffset = {
    val xOffs = root.direction.x * 0.25
    parts("head").offset.add(xOffs, -parts("head").z)
  }

  /**
   * Aims from the root plus shootOffset, the same point FireStarfish spawns from when no anchor is
   * given.
   */
  def FireStarfishAtPlayer: Action = () => {
    val dir = getPlayerMob.getPosition.subtract(root.position.add(shootOffset)).unit
    Action.runToFinish(FireStarfish(dir))
  }

  /**
   * Only an idle head in default goes to attack-windup and makes the shot wait for that animation.
   * In any other state the shot leaves at once, so rapid bursts do not stall. The spawn point is
   * the anchor part, or root, plus shootOffset.
   */
  def FireStarfish(dir: RSlot[Vec2D], sound: Boolean = true,
                   anchorPart: Option[String] = None): Action = {
    () => {
      val head = parts("head")
      val wait = if (head.state == "default") {
        head.state = "attack-windup"
        true
      } else false

      val shoot: Action = () => {
        val mob = new StarfishMob(getScene.makeMobId())
        mob.setPosition(
          anchorPart.map({parts(_)}).getOrElse(root)
          .position.add(shootOffset))
        mob.setVectorDirection(dir)
        getScene.addMob(mob)
        if (sound) playSound("rapidfire")
      }

      if (wait) {
        Action.runToFinish(new Sequence(WaitForAnimation("head"), shoot))
      } else {
        Action.runToFinish(shoot)
      }
    }
  }

  def gravity = root.mob.getPhysics.gravity

  /**
   * Launches the root until it sits above the scene by the number of segments.
   * sqrt(2*(offscreenZ+1)*g) is the speed whose peak under constant gravity is one above the
   * target. A 12-high scene with 4 segments gives offscreenZ 16 and speed sqrt(34g). If the rise
   * stalls short of the target, z is snapped to it. Gravity is then switched off so the body stays
   * up.
   */
  def FlyUp: Action = () => {
    val offscreenZ = getScene.getHeight + segments.size
    val jumpVel = Math.sqrt(2*(offscreenZ + 1)*gravity)
    root.mob.setZVelocity(jumpVel)
    splash()
    while (root.z < offscreenZ) {
      if (root.mob.getZVelocity <= 0) {
        root.z = offscreenZ
      }
      Action.suspend
    }
    root.mob.setAffectedByGravity(false)
  }

  /**
   * Spawns a particle effect offset by 0.0625 on y from the root and plays sink; called at every
   * surfacing and submerging.
   */
  def splash() {
    val mob = new ParticleEffectMob(getScene.makeMobId, 68)
    mob.setPosition(root.position.add(0, 0.0625))
    getScene.addMob(mob)
    playSound("sink")
  }

  /**
   * Takes the last key that does not contain head, so neither head nor head1 is ever removed; with
   * only heads left, just the effect plays. The key, the part and the scene mob are all dropped.
   */
  def BreakSegment: Action = () => {
    val mob = new ParticleEffectMob(getScene.makeMobId, 0)
    mob.setPosition(root.position.add(0, 0.0625))
    getScene.addMob(mob)
    playSound("bush_break")

    val index = segmentKeys.lastIndexWhere(!_.contains("head"))
    if (index != -1) {
      val segmentKey = segmentKeys(index)
      val segment = parts(segmentKey)

      segmentKeys =
        segmentKeys.slice(0, index) ++ segmentKeys.slice(index+1, segmentKeys.size)

      parts.remove(segmentKey)
      getScene.removeMob(segment.mob.id)
    }
  }

  /**
   * Drops the body from above. While falling, FallController sinks segments below the root by 0.8
   * per step, head lowest: with 4 segments the offsets are -2.4, -1.6, -0.8 and 0. Below z 1/16
   * the root is pushed to -segments.size so every segment hides, splashes twice 500 apart, and
   * resurfaces facing the centre of the scene.
   */
  def FallDown: Action = () => {
    def FallController: Action = () => {
      val count = segments.size
      var i = 0
      while (i < count) {
        val segment = segments(i)
        val reverseIdx = count - i - 1
        segment.offsetZ = -reverseIdx*targetSegmentDistance
        i += 1
      }
    }

    segments.foreach { _.state = "dive" }
    root.mob.setAffectedByGravity(true)
    while (root.z >= 0.0625) {
      // Reassigned on every tick of the fall, so the fall layout wins over any controller set
      // between ticks.
      segmentController = Some(FallController)
      Action.suspend
    }
    root.mob.setAffectedByGravity(false)
    root.z = -segments.size
    splash()
    sleep(500)
    splash()
    // Resets spacing to 0 so DefaultSegmentController spreads the segments out again.
    currentSegmentDistance = 0
    root.mob.setAffectedByGravity(true)
    root.direction = if (root.position.x < getScene.getWidth / 2) Direction.E
                                                             else Direction.W
    segments.foreach { _.state = "default" }
  }

  /**
   * Leaps along a parabola to target over t ticks, where t is distance over speed rounded up.
   * jumpVel = g*t/2 brings z back to 0 at tick t. With distance 6, speed 0.5 and gravity 0.1:
   * t=12, jumpVel 0.6, and a peak of 1.8 at tick 6. initT0 is the earlier arc time at which each
   * segment's current height is reached, so segments trail the root along the same curve.
   */
  def DiveTo(target: RSlot[Vec2D]): Action = () => {
    val dir = target.get.subtract(root.position).unit
    val t = Math.ceil(root.position.distanceTo(target.get)/root.mob.getSpeed).toInt
    val jumpVel = 0.5*gravity*t
    root.mob.setZVelocity(0)
    root.mob.setAffectedByGravity(false)
    val initT0 = segments.map(part => {
      val r = Math.sqrt(jumpVel*jumpVel - 2*gravity*part.z)
      (jumpVel - r)/gravity
    })
    val p0 = root.position
    splash()
    cpsIterable(0 until t) cforeach { i =>
      root.position = p0.add(dir.multiply(root.mob.getSpeed * i))
      root.z = jumpVel*i - 0.5*gravity*i*i
      for ((part, t0) <- segments.zip(initT0)) {
        val tx = t0 + i
        part.position = p0.add(dir.multiply(root.mob.getSpeed * tx))
        part.z = jumpVel*tx - 0.5*gravity*tx*tx
        // Segments past the midpoint of the arc, on its falling half, switch to dive.
        if (tx >= t/2) {
          part.state = "dive"
        }
        // Nulls each part's controller so nothing overrides the positions set here.
        part.controller = Some(NullSegmentController)
      }
      segmentController = Some(NullSegmentController)
      Action.suspend
    }
    splash()
    // Holds the root deep under for 500 so UpdateSegments keeps every segment hidden.
    forMillis(500) { root.z = -100.0 }
    splash()
    currentSegmentDistance = 0
    root.mob.setAffectedByGravity(true)
    root.direction = if (root.position.x < getScene.getWidth / 2) Direction.E
                                                             else Direction.W
    segments.foreach { _.state = "default" }
  }

  /**
   * Fires a ring from a deep-water pool that turns π/4 per shot until Sleep(1100) ends the
   * never-succeeding Failer branch. The boss then flies up and loops over the four quarter
   * positions on a cross floor while more than one segment remains. Each loop dives there if the
   * root is below z 6, or else teleports there and falls. It then reacts to a hurt message by
   * breaking a segment, or otherwise shoots at the player.
   */
  def Phase1: Action = {
    val angularVel = Math.PI/4
    val angle = Slot(0.0)
    val quarterPoolPositions = List(new Vec2I(6, 4), new Vec2I(13, 4),
                                    new Vec2I(6, 6), new Vec2I(13, 6))
    val positionIndex = Slot(0)

    // Returns the centre of the current pool tile; positionIndex wraps over the four entries.
    def targetPosition: RSlot[Vec2D] =
      quarterPoolPositions(positionIndex.get).toVec2D.add(0.5, 0.5)

    Sequence(
      ControlTileProp(deepWater,
        Sequence(
          SetState("head" -> "attack-windup"),
          WaitForAnimation("head"),
          SetState("head" -> "attack-continuous"),
          WaitForAnimation("head"),
          ParallelUntilSuccess(
            Failer(Sequence(
              Sleep(100),
              FireStarfishAngle(slotToRSlot(angle)),
              () => angle := angle.get + angularVel
            )),
            Sleep(1100)
          )
        )
      ),
      SetState("head" -> "default"),

      FlyUp,

      ControlTileProp(gradual(crossFloor),
        Sequence(
          Sleep(1000),
          Succeeder(RepeatUntilFailure(Sequence(
            (() => segments.size > 1 : Boolean),
            Selector(
              Sequence(
                (() => root.z < 6 : Boolean),
                DiveTo(targetPosition)
              ),
              Sequence(
                () => {
                  // Faces the direction of travel before teleporting, so the fall lands facing the
                  // way it would have dived.
                  root.direction =
                    targetPosition.get.subtract(root.position).
                      unit.nearestCardinalDirection
                  root.position = targetPosition.get
                },
                FallDown
              )
            ),
            () => positionIndex := (positionIndex.get + 1) %
                          quarterPoolPositions.size,
            Dynamic(
              Sequence(
                ReceivedMessage { case _: NPCMob.HurtMessage => },
                BreakSegment,
                Damaged,
                Sleep(1000)
              ),
              Sequence(
                Sleep(1000),
                FireStarfishAtPlayer,
                Sleep(1000)
              )
            )
          )))
        )
      )
    )
  }

  /**
   * Dives to initPosition, rebuilds four segments and flies up, then loops while more than one
   * segment remains. Each loop drops onto a random x on a row that alternates with positionIndex,
   * and runs the hurt branch against a moving platform on the matching row, firing 75 shots of
   * 1/25 turn, which is three full turns. Two rings of 50 follow, the second offset by half a step
   * to fill the gaps. Compassion is enabled when no second phase exists and two segments remain.
   */
  def Phase2: Action = {
    val positionIndex = Slot(0)
    val platPosition = Slot(2)
    val platPositions = List(2, getScene.getHeight - 4)
    val positions = List(4.5, getScene.getHeight - 4.5)
    val minX = 4
    val maxX = getScene.getWidth - 5
    // nextInt(2) is 0 or 1, so dir is -1 or 1.
    val dir = Slot(new Random().nextInt(2) * 2 - 1)

    // a random spot on the row selected by positionIndex
    def targetPosition: RSlot[Vec2D] = new Vec2D(minX + Math.round(Math.random()*(maxX-minX)),
                                                 positions(positionIndex.get % positions.size))

    Sequence(
      DiveTo(initPosition),
      InitSegments(4),
      FlyUp,
      RepeatUntilFailure(Sequence(
        (() => segments.size > 1 : Boolean),
        Sleep(1000),
        () => {
          // One draw, so the boss faces the spot it is put on.
          val target = targetPosition.get
          root.direction = target
            .subtract(root.position)
            .unit.nearestCardinalDirection
          root.position = target
          platPosition := platPositions(positionIndex.get % platPositions.size)
        },
        () => {
          // Advanced after the target is used, so the next drop takes the other row.
          positionIndex := positionIndex.get + 1
        },
        FallDown,
        Dynamic(
          Sequence(
            ReceivedMessage { case _: NPCMob.HurtMessage => },
            BreakSegment,
            Damaged,
            Sleep(2000)
          ),
          Sequence(
            () => dir := new Random().nextInt(2) * 2 - 1,
            ControlTileProp(movingPlatform(5, 2, platPosition, dir),
              Sequence(
                Sleep(6000),
                FireStarfishAllAround(0.0, 0.25132741228718347, 75, 120),
                Sleep(500)
              )
            )
          )
        ),
        FireStarfishAllAround(0.0, 0.12566370614359174, 50, 0),
        Sleep(100),
        FireStarfishAllAround(0.06283185307179587, 0.12566370614359174, 50, 0),
        Sleep(100),
        Selector(
          Sequence(Inverter(HasSecondPhase),
                   (() => segments.size == 2 : Boolean),
                   EnableCompassion(true)),
          Success
        ),
        (() => segments.size > 1 : Boolean),
        FlyUp
      ))
    )
  }

  def GlitchOut: Action = Sequence(
    Damaged,
    RepeatMillis(3000, Corrupt()),
    SetMusic("glitch_boss"),
    () => segments.foreach({_.state = "glitch"}),
    ParallelUntilSuccess(Corrupt(100), WaitForAnimation("head"))
  )

  /**
   * Picks the config entry attackPhase modulo the entry count, so phases cycle. Each element of
   * attacks is a group whose attacks run in parallel; the group is followed by the entry's sleep,
   * which defaults to 0. Angles are measured from the direction from the anchor, or root, to the
   * player. stepRotations is in turns, so 0.05 becomes about 0.314 rad.
   */
  def StarfishAttacks(attackConfigs: JSON, attackPhase: RSlot[Int]): Action = () => {
    val attackConfig = attackConfigs.get(attackPhase.get % attackConfigs.size)
    def runAttack(attack: JSON): Action = () => {
      val anchor = if (attack.has("anchor")) {
        Some(attack.getString("anchor"))
      } else None
      val angleToPlayer = new Vec2D(1, 0).angleTo(getPlayerMob.getPosition.subtract(
        anchor.map({parts(_)}).getOrElse(root).position))
      Action.runToFinish(
        FireStarfishAllAround(
          initAngle = attack.getDouble("angle", 0.0) + angleToPlayer,
          angularStep = attack.getDouble("stepRotations")*2*Math.PI,
          count = attack.getInt("shots"),
          stepTime = attack.getInt("stepDelay", 0),
          anchor = anchor
        )
      )
    }
    def runParallelAttacks(attacks: JSON) = Action.runToFinish(new ParallelWhileAnyRunning(
      attacks.asArray.map(runAttack): _*))
    cpsIterable(attackConfig.getArray("attacks").toSeq) cforeach { attacks =>
      runParallelAttacks(attacks)
      sleep(attackConfig.getInt("sleep", 0))
    }
  }

  /**
   * Grows a disc of floor under the root whose radius rises linearly to 2.5 at t=25; at t=10, tile
   * centres within 1.0 are covered.
   */
  def glitchPhasePlatform(pos: Vec2I, t: Int): Option[TileIndex] = {
    val maxT = 25
    val maxD = 2.5
    val progress = Math.min(1.0, (t+0.0)/maxT)
    val centerPos = pos.toVec2D.add(0.5, 0.5)
    if (centerPos.distanceTo(root.position) <= progress*maxD) Some(0)
    else None
  }

  /**
   * When set, overrides the configured flyZ; GlitchPhase sets 0 while vulnerable, so segments stop
   * climbing and fall under gravity.
   */
  var targetGlitchFlyingHeight: Option[Double] = None

  /**
   * Starts with head, body1..4 and head1, six segments, and loops while more than two remain, so
   * four breaks end it. Each loop circles while the config attacks run until they finish, and
   * enables compassion at three or fewer segments. The body then drops onto a growing platform for
   * up to 19000 or until a hit breaks a segment, and attackPhase advances.
   */
  def GlitchPhase: Action = {
    var ticks = 0
    val freq = 1.0/45
    val attackPhase = Slot(0)
    Sequence(
      InitSegments(5, true),
      RepeatUntilFailure(Sequence(
        (() => segments.size > 2 : Boolean),
        Succeeder(ParallelUntilFailure(
          Failer(StarfishAttacks(config.get("glitchAttacks"), attackPhase)),
          () => {
            // move along an ellipse around the centre of the scene
            val targetX = getScene.getWidth/2 + 5 * Math.cos(ticks*freq)
            // Traces a 5-by-3 ellipse with a period of about 283 ticks; ticks persists across
            // loops, so the path continues where it stopped.
            val targetY = getScene.getHeight/2 + 3 * Math.sin(ticks*freq) + 0.5
            val target = new Vec2D(targetX, targetY)
            ticks += 1

            // Step length is capped at the mob's speed, so a far target is reached over several
            // ticks.
            val distance = target.distanceTo(root.position)
            if (distance > 0) {
              val dir = target.subtract(root.position).unit
              val dist = Math.min(distance, root.mob.getSpeed)
              root.position = root.position.add(dir.multiply(dist))
              root.direction = dir.nearestCardinalDirection
            }
          }
        )),
        Succeeder(Sequence(
          (() => segments.size <= 3 : Boolean),
          EnableCompassion(true)
        )),
        ControlTileProp(glitchPhasePlatform,
          Sequence(
            () => {
              targetGlitchFlyingHeight = Some(0)
            },
            Succeeder(Dynamic(
              Sequence(
                ReceivedMessage { case _: NPCMob.HurtMessage => },
                BreakSegment,
                Damaged
              ),
              Sleep(19000))
            ),
            () => {
              targetGlitchFlyingHeight = None
              attackPhase := attackPhase.get + 1
            }
          )
        ),
        Sleep(1000)
      ))
    )
  }

  /**
   * Removes every non-head part and its mob, then rebuilds the list as head plus body1..body(n-1),
   * so initLength counts the head: 4 gives head, body1, body2 and body3. Shake and glitch bob
   * alternate by index parity. secondHead appends head1 at the tail, using the head sheet and not
   * inheriting direction.
   */
  def InitSegments(initLength: RSlot[Int],
                   secondHead: Boolean = false): Action = () => {
    def addSegment(i: Int, key: String, parameters: Option[JSON] = None) {
      var config = JSON.`object`(
        "base", "segment",
        "shake", "wobble" + i%2,
        "states", JSON.`object`(
          "glitch", JSON.`object`(
            "bob", "glitch-bob" + i%2
          )
        )
      )
      // Per-segment parameters are layered over the base config, so head1 keeps the shared keys.
      parameters.foreach { params => config = config.overwrite(params) }
      parts(key) = createPart(config)
      segmentKeys :+= key
    }

    segmentKeys.filter(_ != "head").foreach { key =>
      parts.remove(key).foreach { part =>
        getScene.removeMob(part.mob.id)
      }
    }
    segmentKeys = List("head")
    for (i <- 1 until initLength.get) {
      addSegment(i, "body"+i)
    }
    if (secondHead) {
      addSegment(initLength.get, "head1", Some(JSON.`object`(
        "sprite", JSON.`object`(
          "sheet", "boss/sandolphin/head"
        ),
        "inheritDirection", false
      )))
    }
  }

  /**
   * UpdateSegments resumes this every tick and resets it once dead, so a one-shot Action acts as a
   * per-tick function.
   */
  var segmentController: Option[Action] = None

  def ControlSegments(controller: Action): Action = () => {
    this.segmentController = Some(controller)
  }

  /**
   * Does nothing, leaving positions to whoever set it, as DiveTo does.
   */
  def NullSegmentController: Action = () => {}

  /**
   * Stacks segments at the root with the head highest: offsetZ is (count-1-i) times the spacing,
   * and y drops 1/16 per step. From 0 the spacing after n calls is 0.8*(1-0.8^n), about 0.54 after
   * 5.
   */
  def DefaultSegmentController: Action = () => {
    val count = segments.size
    var i = 0
    while (i < count) {
      val segment = segments(i)
      val reverseIdx = count - i - 1
      segment.offsetZ = reverseIdx*currentSegmentDistance
      segment.offset = new Vec2D(segment.offset.x, 1/16.0*reverseIdx)
      i += 1
    }
    currentSegmentDistance += (targetSegmentDistance - currentSegmentDistance)*0.2
  }

  def glitchFlyingHeight =
    targetGlitchFlyingHeight.getOrElse(config.get("glitchConfig").getDouble("flyZ"))

  /**
   * Moves the head with the root, then pulls each later segment toward the one before it until
   * they are at most currentSegmentDistance apart. Body segments face their leader and the tail
   * faces away. Heights rise halfway toward the flying height on each call, add bob and shake, and
   * are clamped at 0.
   */
  def GlitchSegmentController: Action = () => {
    val head = parts("head")
    head.position = root.position
    head.direction = root.direction

    var i = 0
    while (i < segments.size) {
      val segment = segments(i)
      segment.state = "glitch"
      // rise towards the flying height, otherwise let gravity pull the segment down
      if (glitchFlyingHeight > segment.z) {
        segment.z += (glitchFlyingHeight - segment.z)*0.5
        segment.mob.setAffectedByGravity(false)
      } else {
        segment.mob.setAffectedByGravity(true)
      }
      segment.z += segment.bobAndShake.y
      segment.z = Math.max(0, segment.z)

      if (i > 0) {
        val anchor = segments(i-1)
        val distance = anchor.position.distanceTo(segment.position)
        if (distance > currentSegmentDistance) {
          val dir = anchor.position.subtract(segment.position).unit
          val distToMove = distance - currentSegmentDistance
          val displ = dir.multiply(distToMove)
          segment.position = segment.position.add(displ)
          if (i == segments.size - 1) {
            // tail
            segment.direction = dir.nearestCardinalDirection.opposite
          } else {
            // body
            segment.direction = dir.nearestCardinalDirection
          }
        }
      }
      i += 1
    }
    currentSegmentDistance += (targetSegmentDistance - currentSegmentDistance)*0.2
  }

  def UpdateSegments: Action = () => {
    segmentController match {
      case Some(controller) => {
        if (controller.isDead) controller.reset()
        controller.resume()
      }
      case None => {}
    }

    segments.foreach { segment =>
      // hide segments that are below the surface
      if (segment.z < 0 || segment.offsetZ + root.z < 0) {
        segment.state = "hidden"
      } else if (segment.state contains "hidden") {
        splash()
        segment.state = "default"
      }
    }
  }

  override def Damaged: Action = Sequence(
    SetState("head"->"hurt"),
    PlaySound("hurt_enemy"),
    super.Damaged
  )

  /**
   * The controller setter and UpdateSegments are wrapped in Failer and the phases in Succeeder, so
   * the parallel ends only when the phase sequence finishes.
   */
  override def behaviorTree =
    ParallelUntilSuccess(
      Failer(ControlSegments(DefaultSegmentController)),
      Succeeder(Sequence(
        InitSegments(4),
        BossIntro,
        Phase1,
        Phase2,
        Selector(
          Sequence(
            HasSecondPhase,
            GlitchOut,
            Dynamic(
              Failer(ControlSegments(GlitchSegmentController)),
              Sequence(
                GlitchPhase,
                BossDeath
              )
            )
          ),
          BossDeath
        )
      )),
      Failer(UpdateSegments)
    )

  /**
   * Clips to the same one-tile border that backgroundTileProp leaves empty.
   */
  override def clipRect = Some(new Rect2I(1, 1, getScene.getWidth-2, getScene.getHeight-2))

}
