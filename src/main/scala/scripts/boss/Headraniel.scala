/*
 * Runs a boss fight as a behavior tree over a multi-part sprite. UpdateChunks runs alongside a
 * main sequence for the whole fight: intro, then Phase1 (chunk and block throws, chunk pick-up, a
 * pulling swirl), then Phase2 (the boss rams toward the player and must be carried into a hole).
 * After that the boss either explodes or, when HasSecondPhase holds, glitches into Phase3
 * (orbiting blocks and floor eruptions) and a death sequence. Phases share state through Slots,
 * through each sprite part's state string, and through root.position. Background tiles crack and
 * open into holes around the boss as their time argument grows.
 */
package scripts.boss

import assets.Assets
import net.bytten.gameutil._
import net.bytten.inceptus.logic.mob.MobLogic
import net.bytten.inceptus.model.block.BlockRegistry
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.{LiftableBlock, Mob, ParticleEffectMob, ThrownLiftableMob}
import net.bytten.inceptus.scripting.SpritePart
import net.bytten.inceptus.scripting.behavior._
import scripts.misc.tileprops._

import scala.collection.JavaConversions._
import scala.util.continuations._

/**
 * Boss script whose sprite parts, including body, chunk0 to chunk4 and plume0 to plume3, are
 * defined in the given parts file.
 */
class Headraniel extends BossScript(
  "/sprites/boss/headraniel/headraniel.parts.json") {

  /**
   * Wraps one named sprite part; velocity is only read by UpdateChunks while the part is in the
   * "thrown" state.
   */
  class Chunk(val name: String) {
    var velocity = new Vec2D(0,0)

    /**
     * Whether a chunk is detached comes from the part's independent flag, not from its state
     * string.
     */
    def isThrown: Boolean = part.independent

    def part: SpritePart = parts(name)
  }

  /**
   * Five chunks, chunk0 to chunk4; order matters because ThrowChunk always takes the first
   * attached one.
   */
  val chunks = (0 until 5).map(x => new Chunk("chunk"+x))

  def attachedChunks: IndexedSeq[Chunk] = chunks.filter(!_.isThrown)
  /**
   * Phase1 keeps looping only while at least one chunk's mob is neither fallen nor destroyed after
   * a throw.
   */
  def livingChunks: IndexedSeq[Chunk] = chunks.filter{ c =>
    !c.part.mob.isFallen && !c.part.mob.isDestroyedThrown
  }
  /**
   * A chunk can be picked up only while it is in the liftable state and its mob is still present
   * in the scene.
   */
  def detachedChunks: IndexedSeq[Chunk] = chunks.filter{ c =>
    c.part.state == "liftable" && getScene.getMob(c.part.mob.id) != null
  }

  val thrownChunkSpeed = 0.3
  val pickUpChunkSpeed = 0.2

  /**
   * Block index of "liftable", given to every block that createBlock spawns.
   */
  val liftableIndex = Assets.getInstance.getRegistry(classOf[BlockRegistry])
    .get("liftable").getIndex

  /**
   * Only hurt messages of this damage type trigger the hurt reactions in Phase1 and Phase3.
   */
  val weakTypes = Set("thrown_touch")
  def weakTo(msg: HurtMessage) = weakTypes contains msg.damageType

  // swing back and forth from basePos towards the target, up to maxDist away
  def BackAndForth(basePos: Vec2D, target: () => Vec2D,
                   maxDist: Double, frequency: Double) =
    // tickFreq is in radians per tick, so frequency .5 gives about 0.0111 and one full swing of
    // roughly 565 ticks.
    unitFuncToAction { () =>
      val tickFreq = frequency/45d
      val targetDisp = target() subtract basePos
      val targetDir =
        if (targetDisp.magnitude > 0) targetDisp.unit
        else new Vec2D(0,0)
      // Starts the sine phase at the boss's current offset so it doesn't jump. f =
      // (dy/maxDist)/dir.y, and asin(2f-1) is the phase where sin*.5+.5 equals f. At basePos f=0
      // gives asin(-1), the near end of the swing; a horizontal target uses f=.5, the midpoint.
      // The value is clamped to [-1,1] to keep asin defined.
      var tick =
        math.asin(
          math.max(-1d,
            math.min(1d,
              2*(if (targetDir.y == 0) .5 else
                ((root.position subtract basePos).y/maxDist)/targetDir.y)
              -1)))/tickFreq
      // Never finishes by itself; it moves only while a parallel parent keeps ticking it.
      while (true) {
        // The direction is recomputed every tick, so the swing axis turns as the target moves.
        val targetDir = (target() subtract basePos).unit
        val goalPos = basePos add new Vec2D(
          targetDir.x * maxDist *
          ((math.sin(tick*tickFreq)*.5)+.5)
          // stretched horizontally into an ellipse
          *16/11,
          targetDir.y * maxDist *
          ((math.sin(tick*tickFreq)*.5)+.5))
        // Each tick closes 20% of the gap to the goal, which smooths the sine path.
        root.position = root.position add
          ((goalPos subtract root.position) multiply .2)
        // Yields until the next tick; tick advances only after resuming.
        Action.suspend
        tick += 1
      }
    }

  /**
   * Spawns an evil-aligned liftable block at the boss with a random appearance index in [0,
   * count). It sits at height .5 with no vertical speed, and its only action is a
   * "boss_thrown_touch" over its damage bounds. It is added to the scene before being returned.
   */
  def createBlock(): ThrownLiftableMob = {
    val appearance = getScene.getAppearance(
      (math.random * getScene.getAppearanceCount).asInstanceOf[Int])
    val mob = new ThrownLiftableMob(getScene.makeMobId,
      new LiftableBlock(liftableIndex, appearance),
      Direction.O)
    mob.setPosition(root.position)
    mob.setAlignment(Mob.Alignment.EVIL)
    mob.setZ(.5d)
    mob.setZVelocity(0d)
    mob.getActions.clear
    mob.addAction(new net.bytten.inceptus.model.mob.Action("boss_thrown_touch", mob.getDamageBounds))
    getScene.addMob(mob)
    mob
  }

  /**
   * Fires a new block at the player. On a coin flip it either gets 1/8 gravity and the place-block
   * flag, or no gravity at all.
   */
  def ThrowBlock = 
    unitFuncToAction2 {
      val mob = createBlock

      mob.setVectorDirection(
        (getPlayerMob.getPosition subtract root.position).unit)

      if (math.random < 0.5) {
        mob.setPhysics(mob.getPhysics.setGravity(
          mob.getPhysics.gravity*.125))
        mob.setPlaceBlock(true)
      } else
        mob.setPhysics(mob.getPhysics.setGravity(0))

      getWorld.playSound("falling", getScene.id)
    }
  
  /**
   * Fails when no chunk is attached, so the Selector in Phase1 falls back to ThrowBlock.
   */
  def ThrowChunk = boolFuncToAction2 {
    if (attachedChunks.size > 0) {
      val chunk = attachedChunks.head
      chunk.part.state = "thrown"
      // Speed 0.3 per tick toward the player; UpdateChunks applies it each tick until the chunk
      // would leave the room.
      chunk.velocity = (getPlayerMob.getPosition subtract chunk.part.position).unit
        .multiply(thrownChunkSpeed)
      chunk.part.mob.setZVelocity(.15)
      getWorld.playSound("falling", getScene.id)
      true
    } else false
  }

  /**
   * Succeeds while any chunk is detached. Phase1 wraps it in a repeat and Failer, so the pick-up
   * branch runs alongside that check.
   */
  def CanPickUpChunk: Action = detachedChunks.size > 0

  /**
   * targetChunk and targetPos are defs, re-evaluated every tick. With no target, targetPos is the
   * boss itself: the loop is skipped and the action fails.
   */
  def PickUpChunk =
    boolFuncToAction { () =>
      def targetChunk = detachedChunks.headOption
      def targetPos = targetChunk.map(_.part.position).getOrElse(root.position)

      if (targetChunk.isDefined) sleep(2000)
      else cpsPass

      var speed = 0d
      // Stops once within 2 units of the chunk.
      while (targetPos.distanceTo(root.position) > 2) {
        // Speed eases toward 0.2 by 10% of the gap per tick: 0.02, then 0.038, then 0.0542.
        speed += (pickUpChunkSpeed - speed)*.1
        val dir = (targetChunk.get.part.position subtract root.position).unit
        root.position = root.position add (dir multiply speed)
        Action.suspend
      }

      if (targetChunk.isDefined) {
        getWorld.playSound("mob_bounce", getScene.id)
        // Back in the default state, the chunk is attached again and can be thrown later.
        targetChunk.get.part.state = "default"
        true
      } else false
    }

  /**
   * Body and eye sparks always switch states together.
   */
  def SetBodyState(state: String) =
    SetState("body" -> state,
             "eyesparks" -> state)

  def Phase1: Action = {
    // Created once per Phase1 call, so the Alternator's position carries across loop iterations
    // and attacks alternate.
    val attackIndex = Slot(0)

    RepeatUntilFailure {
      Sequence(
        SetBodyState("default"),
        livingChunks.size > 0,
        new Dynamic (
          Sequence(
            ReceivedMessage { case msg: HurtMessage if weakTo(msg) => },
            SetState("wind" -> "hidden"),
            SetBodyState("warning"),
            Sleep(750),
            SetBodyState("attack"),
            Selector(
              ThrowChunk,
              ThrowBlock
            )
          ),

          Selector(

            // Pick up detached chunks
            ParallelWhileRunning(new Failer(RepeatUntilFailure(CanPickUpChunk)),
              Sequence(
                Sleep(2000),
                SetBodyState("warning"),
                Sleep(750),
                SetBodyState("attack"),
                PickUpChunk
              )),

            // Alternate between attacks
            Alternator(attackIndex,
              ParallelUntilSuccess(
                BackAndForth(initPosition, // follow player
                  () => getPlayerMob.getPosition,
                  3, .5),
                Sequence(
                  Sleep(5000),
                  SetBodyState("warning"),
                  Sleep(750),
                  SetBodyState("attack"),
                  ThrowBlock, Sleep(750),
                  ThrowBlock, Sleep(750),
                  ThrowBlock, Sleep(750),
                  SetBodyState("warning"),
                  Sleep(750),
                  SetBodyState("attack"),
                  ThrowBlock
                )),
              // Swirl Attack
              ParallelUntilSuccess(
                Repeater { unitFuncToAction2 {
                  // While the tornado runs, the boss drifts 10% of the way back to initPosition
                  // each tick.
                  root.position = root.position add
                    ((initPosition subtract root.position) multiply .1)
                }},
                Sequence(
                  SetBodyState("tornadoWindUp"),
                  Sleep(1000),
                  SetState("wind" -> "show"),
                  SetBodyState("tornado"),
                  ParallelUntilSuccess(
                    Sleep(5000),
                    Failer(unitFuncToAction2 {
                      // Pull good-aligned mobs in the room towards the boss
                      getScene.getMobs foreach { mob =>
                        // Only good-aligned mobs strictly inside the scene's width and height are
                        // pulled.
                        if (mob.getAlignment == Mob.Alignment.GOOD &&
                          mob.getX > 0 && mob.getY > 0 &&
                          mob.getX < getScene.getWidth &&
                          mob.getY < getScene.getHeight) {
                          val pos = mob.getPosition
                          // 1% of the gap per tick, so a mob 10 units away moves 0.1 this tick.
                          val step = (root.position subtract pos) multiply .01
                          mob.logicCache match {
                            case logic: MobLogic =>
                              // Physical movement is forced on for this one step and then
                              // restored, so the mob's own setting survives.
                              val orig = logic.physicalMovement
                              logic.physicalMovement = true
                              logic.stepBy(mob, getScene, getWorld, step)
                              logic.physicalMovement = orig
                            case _ =>
                          }
                        }
                      }
                    })
                  ),
                  SetBodyState("tornadoWindDown"),
                  SetState("wind" -> "hidden"),
                  Sleep(1000),
                  SetBodyState("default")
                )
              )
            )
      )))
    }
  }

  val rocketSpeed = 0.3

  /**
   * The player direction is captured once, so the rocket flies in a straight line. Speed eases
   * toward 0.3 by 10% of the gap per tick: 0.03, then 0.057.
   */
  def Phase2: Action = {
    val playerDir = Slot(new Vec2D(0,0))
    val speed = Slot(0d)

    Sequence(
      Sleep(1000),
      SetBodyState("rocketWarning"),
      Sleep(750),
      SetBodyState("rocket"),
      unitFuncToAction2 {
        playerDir := getPlayerMob.getPosition
                       .subtract(root.position).unit
      },
      RepeatUntilFailure(boolFuncToAction2 {
        speed := speed + (rocketSpeed - speed)*.1
        val nextPos = root.position add (playerDir multiply speed)
        val nextBounds = parts("body").boundBox.get.translate(nextPos)
        // Moves only if the body's bounds at the next position stay inside the room. The first
        // refused step fails the repeat and ends the charge.
        val result = whollyContainedInRoom(nextBounds)
        if (result) root.position = nextPos
        result
      }),
      Succeeder(ParallelWhileAnyRunning(
        Earthquake(),
        Sequence(
          SetBodyState("liftable"),

          // Enable compassion only if there is no further phase
          new Switch (
            HasSecondPhase -> Sequence(),
            Success -> EnableCompassion(true)),

          // Wait until the player picks it up
          RepeatUntilSuccess(boolFuncToAction2 {
              // Waits until the player is holding the body part's mob.
              getPlayerMob.getHolding == parts("body").mob
          }),
          SetBodyState("pickedUp"),

          // Fall in hole
          RepeatUntilSuccess(boolFuncToAction2 {
            val body = parts("body")
            // Requires the body mob to still be in the scene and its floor cell to be a hole. The
            // root is then snapped to the body so the falling animation plays there.
            val inScene = getScene.getMob(body.mob.id) == body.mob
            val isHole = getScene.getBlockBounded(body.position.floor).isHole
            if (inScene && isHole) root.position = body.position
            inScene && isHole
          }),
          SetBodyState("falling"),
          WaitForAnimation("body"),
          Sleep(750)
        ))))
  }

  def GlitchOut: Action =
    Sequence (
        Sleep(750),
        SetBodyState("glitchOut"),
        SetMusic("glitch_boss"),
        RepeatMillis(3000, Corrupt()),
        ParallelUntilSuccess(
          Corrupt(100), WaitForAnimation("body")))

  /**
   * Every 100 ms adds one block while the list is below maxCount, and succeeds once it is full.
   * Only the block added to an empty list gets the place-block flag.
   */
  def SpawnOrbiters(orbiters: Slot[List[ThrownLiftableMob]],
                    maxCount: RSlot[Int]): Action =
    RepeatUntilSuccess (
      Sequence (
        Sleep(100),
        Selector (
          boolFuncToAction2 {
            orbiters.get.size >= maxCount.get },
          Sequence (
            unitFuncToAction2 {
              // the first orbiter places a block when it lands
              def maybeCreatePlaceableBlock =
              {
                val orb = createBlock
                if (orbiters.get.size == 0)
                  orb.setPlaceBlock(true)
                orb
              }
              orbiters := orbiters.get :+ maybeCreatePlaceableBlock
            },
            PlaySound("mob_bounce")
        )),
        boolFuncToAction2 {
          orbiters.get.size >= maxCount.get })
    )

  def ManageOrbiters(orbiters: Slot[List[ThrownLiftableMob]]) =
    unitFuncToAction2 {
      // vibrate orbit radius
      val radiusMod = math.sin(root.mob.getTime/1000d)*.125 + 1
      val orbitRadiusX = 2d * radiusMod
      val orbitRadiusY = 1.5d * radiusMod
      val angleOffset = root.mob.getTime/1000d
      for ((orb,i) <- orbiters.get.zipWithIndex) {
        orb.setZ(.5d)
        orb.setZVelocity(0d)

        // orbit in an ellipse
        val targetAngle = i*math.Pi*2/orbiters.get.size + angleOffset
        val targetPos = root.position add (
          orbitRadiusX * math.sin(targetAngle),
          orbitRadiusY * math.cos(targetAngle)
        )
        // Each orbiter closes 10% of the gap to its slot per tick, with height pinned at .5.
        orb.setPosition(orb.getPosition add (
          targetPos subtract orb.getPosition multiply .1))
      }

      // Drops orbiters no longer in the scene, so spacing and counts use only live ones.
      orbiters := orbiters filter { orb =>
        getScene.getMob(orb.id) == orb
      }
    }

  def ThrowOrbiter(orbiters: Slot[List[ThrownLiftableMob]]) =
    boolFuncToAction2 {
      if (orbiters.get.size > 0) {
        // The newest orbiter is removed from the slot before launch so ManageOrbiters stops
        // steering it. The action fails on an empty list, which ends Phase3's throw loop.
        val orb = orbiters.get.last
        orbiters := orbiters.get.dropRight(1)
        orb.setVectorDirection(
          (getPlayerMob.getPosition subtract orb.getPosition).unit)
        orb.setPhysics(orb.getPhysics.setGravity(orb.getPhysics.gravity*.08))
        getWorld.playSound("falling", getScene.id)
        true
      } else false
    }

  def GlitchBackAndForth = unitFuncToAction2 {
    def facing = root.mob.getDirectionFacing
    // Faces the scene's centre: west when right of the midpoint, otherwise east.
    def resetDirection: Unit = 
      root.mob.setDirectionFacing(if (root.position.x > getScene.getWidth/2d)
        Direction.W else Direction.E)

    val targetY = initPosition.y + 1.5d
    val speed = .2d
    // Turns around past 3/4 of the width going east or below 1/4 going west; a width of 20 turns
    // at x>15 or x<5.
    if (facing == Direction.E || facing == Direction.W) {
      if (facing == Direction.E &&
        root.position.x > getScene.getWidth*3d/4) resetDirection
      else if (facing == Direction.W &&
        root.position.x < getScene.getWidth/4d) resetDirection

      // Aims 0.2 ahead in the facing direction at height initPosition.y+1.5, then closes 10% of
      // that gap.
      val targetPos = facing.toVec2D multiply speed add
        (root.position.x, targetY)

      root.position = root.position add
        (targetPos subtract root.position multiply .1)
    } else {
      resetDirection
      val targetPos = facing.toVec2D multiply speed add
        (root.position.x, targetY)
      root.position = root.position add
        (targetPos subtract root.position multiply .1)
    }
  }

  /**
   * Every liftable block in the scene becomes "liftable_taken" with a particle at its cell centre.
   * One break sound plays if any block was hit.
   */
  def DestroyLiftables = unitFuncToAction2 {
    var anyBroke = false
    for (x <- 0 until getScene.getWidth;
         y <- 0 until getScene.getHeight) {
      val blk = getScene.getBlockBounded(x,y)
      if (blk.getProperties.id == "liftable") {
        anyBroke = true
        blk.reset("liftable_taken")
        val mob = new ParticleEffectMob(getScene.makeMobId, 0)
        mob.setPosition(new Vec2D(x+.5d, y+.5d))
        getScene.addMob(mob)
      }
    }
    if (anyBroke) playSound("break")
  }

  def SetPlumeState(state: String) =
    SetState("plume0" -> state,
             "plume1" -> state,
             "plume2" -> state,
             "plume3" -> state)

  def AimPlume = unitFuncToAction2 {
    // Four plumes cover a 2 by 2 group of cells around the player. Each position is rounded to a
    // cell and offset by .5 to its centre.
    for ((offset,i) <- List(new Vec2D(-1,-1), new Vec2D(0,-1),
                            new Vec2D(-1,0), new Vec2D(0,0)).zipWithIndex) {
      val plume = parts("plume"+i)
      plume.position = getPlayerMob.getPosition.add(offset)
                         .round.toVec2D.add(.5d,.5d)
    }
  }

  def Phase3: Action = {
    // The loop runs only while hits is 0 or less. One weak hit therefore ends Phase3 once that
    // iteration's parallel block stops.
    val hits = Slot(0)
    val orbiters = Slot[List[ThrownLiftableMob]](Nil)
    Sequence (
      DestroyLiftables,
      RepeatUntilFailure(Sequence (
        hits.get <= 0,
        SetBodyState("glitch"),
        (ParallelWhileRunning ( 
          Repeater { GlitchBackAndForth },
          Repeater { ManageOrbiters(orbiters) },
          Dynamic (
            Sequence (
              ReceivedMessage { case msg: HurtMessage if weakTo(msg) => },
              SetBodyState("glitchHurt"),
              unitFuncToAction2 {
                hits := hits.get + 1
              }
            ),
            Sequence (
              Sleep(750),

              SpawnOrbiters(orbiters, RSlot(6)),
              Sleep(1000),

              // Throw orbiters
              RepeatUntilFailure {
                Sequence (
                  Sleep(750),
                  ThrowOrbiter(orbiters)
                )
              },

              // Ground eruptions
              RepeatN(RSlot(6),
                Sequence(
                AimPlume,
                SetPlumeState("warmup"),
                WaitForAnimation("plume0"),
                PlaySound("fireball"),
                SetPlumeState("plume"),
                WaitForAnimation("plume0"),
                Sleep(750),
                SetPlumeState("cooldown"),
                WaitForAnimation("plume0"),
                EnableCompassion(true)))
            )
          )
        ))
      )))
   }

  /**
   * Gives the tile override for cells in either pit rectangle at time t. Outside them no override
   * applies.
   */
  def largePit: (Vec2I,Int)=>Option[TileIndex] = {

    val pitArea = List(
      new Rect2I(1,1,18,5),
      new Rect2I(3,1,14,7)
    )
    def pitContains(pos: Vec2I): Boolean = {
      for (rect <- pitArea) {
        if (rect contains pos) return true
      }
      false
    }

    (pos: Vec2I, t: Int) => if (pitContains(pos)) {
      // t is an Int, so this is integer division. At t=85, cells within 10 of (boss x, 0) crack;
      // at t=150, cells within 10 of the boss become holes. A hole wins over a crack.
      val cracked =
        (t-45)/4 > ((new Vec2D(root.position.x, 0)) distanceTo pos.toVec2D)

      val hole =
        (t-90)/6 > (root.position distanceTo pos.toVec2D)

      if (hole) Some(toTileIndex("hole"))
      else if (cracked) Some(toTileIndex("cracked_floor"))
      else None
    } else None
  }

  override val backgroundTileProp = new TileProp(largePit)

  override def PreBossTitleSleep = Sleep(700)

  /**
   * Lazy so the scene is read on first use; it is inset one cell on every side.
   */
  lazy val roomBounds = new Rect2D(1,1,
    getScene.getWidth-2,getScene.getHeight-2)

  /**
   * The rect counts as inside if its area outside the room is under 0.125. A 2x2 rect half outside
   * gives 4 against 2, so it is not inside.
   */
  def whollyContainedInRoom(rect: Rect2D): Boolean =
    math.abs(rect.area - (roomBounds intersect rect).area) <
      0.125d

  /**
   * When a thrown chunk's next step would leave the room, it stops and turns liftable, which makes
   * it a PickUpChunk target.
   */
  def UpdateChunks = unitFuncToAction2 {
    for (chunk <- chunks) {
      if (chunk.part.state == "thrown") {
        val nextPos = chunk.part.position add chunk.velocity

        val nextBounds = chunk.part.boundBox.get.translate(nextPos)

        if (whollyContainedInRoom(nextBounds))
          chunk.part.position = nextPos
        else {
          chunk.velocity = new Vec2D(0,0)
          chunk.part.state = "liftable"
        }
      }
    }
  }

  /**
   * Corruption runs up to 8 s but ends once the dying animation finishes. Then tile props refresh
   * and the boss explodes.
   */
  def GlitchBossDeath: Action =
    Sequence(
      ParallelUntilSuccess(
        RepeatMillis(8000, Corrupt()),
        Sequence(
          Sleep(3000),
          SetBodyState("glitchDying"),
          WaitForAnimation("body"))),
      unitFuncToAction2 {
        nonBlockingEarthquake()
      },
      unitFuncToAction2 {
        updateTileProps()
      },
      Explode()
    )

  /**
   * UpdateChunks ticks every frame alongside the main fight sequence.
   */
  override def behaviorTree =
    ParallelForever (

      UpdateChunks,

      Sequence(
        BossIntro,
        Phase1,
        Phase2,
        Switch(
          HasSecondPhase -> Sequence(
            GlitchOut,
            Phase3,
            SetBodyState("glitchHurtLoop"),
            GlitchBossDeath
          ),
          Success -> Sequence(
            Sleep(750),
            unitFuncToAction2 {
              nonBlockingEarthquake()
            },
            unitFuncToAction2 {
              updateTileProps()
            },
            Explode()
          )
        )))
}
