/*
 * Defines a two-phase boss as a behavior tree assembled from combinators such as Sequence,
 * Selector, ParallelUntilSuccess, Failer, Succeeder and Dynamic. Phase1 cycles through bolt, hat,
 * card, head and hidden attacks until the hidden attack has recorded two hits in its shared damage
 * Slot. Then, when HasSecondPhase holds, the boss glitches out and Phase2 alternates idle, scream
 * and beam attacks until three hits. Closures share state through Slot values created once per
 * built subtree, and through named sprite parts ("body", "after0"–"after3", "beamPoint", "beam").
 * Physics is read with getPhysics, changed, and written back with setPhysics.
 */
package scripts.boss

import java.util.List
import scala.collection.JavaConversions._
import net.bytten.inceptus.model.mob.Mob
import net.bytten.gameutil.Vec2D
import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.BatMob
import net.bytten.inceptus.model.mob.GlitchBatMob
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.scripting.behavior._
import java.util.ArrayList

/**
 * Each Action-returning def builds a fresh subtree on every call, so the Slots it creates are
 * shared only by the closures of that one subtree.
 */
class Hatasiah extends BossScript("/sprites/boss/hatasiah/hatasiah.parts.json") {
  /**
   * Turns a spawn id into a HattieBolt NPC through npcFactory.
   */
  def boltFactory: String=>Mob = {
    id =>
    npcFactory(classOf[HattieBolt])(id)
  }
  
  /**
   * The bolt spawns first and the sound plays after it.
   */
  def SpawnBolt: Action = new Sequence(
      Spawn(boltFactory),
      PlaySound("fireball"))
  
  /**
   * Goes ahead only when the body part is "hidden"; the Succeeder turns a skipped teleport into
   * success, so callers carry on. Each axis lands in [1.5, 1.5 + multiplier*(size-3)); e.g. width
   * 20 and xMultiplier 1 gives x in [1.5, 18.5), and a multiplier of 0 pins that axis at 1.5.
   */
  def TeleportIn(xMultiplier: RSlot[Double], yMultiplier: RSlot[Double]): Action =
      new Succeeder(new Sequence(
        (() => parts("body").state == "hidden"):BoolFunc,
        (() => position = new Vec2D(1.5 + xMultiplier.get*Math.random()*(getScene().getWidth()-3),
                                    1.5 + yMultiplier.get*Math.random()*(getScene().getHeight()-3))):UnitFunc,
        SetState("body"->"teleportIn"),
        PlaySound("small_warp"),
        WaitForAnimation("body")
      ))
      
  /**
   * Lands at the scene centre plus a uniform offset in [-varyX, varyX) by [-varyY, varyY); with
   * (0,0) it is exactly the centre.
   */
  def TeleportInToCenter(varyX: Double, varyY: Double): Action =
      new Succeeder(new Sequence(
        (() => parts("body").state == "hidden"):BoolFunc,
        (() => {
          val center = new Vec2D(getScene().getWidth()/2.0, getScene().getHeight()/2.0)
          position = center.add(
              	varyX*(2.0*Math.random()-1.0),
              	varyY*(2.0*Math.random()-1.0))
        }):UnitFunc,
        SetState("body"->"teleportIn"),
        PlaySound("small_warp"),
        WaitForAnimation("body")
      ))
      
  /**
   * Three rounds, each teleporting with y pinned at 1.5 and x anywhere across the width. The bolt
   * spawns 600 ms into the attack animation, and the Succeeder keeps the parallel's outcome from
   * ending the round.
   */
  def BoltAttack: Action =
    new RepeatN(RSlot(3),
  	  new Sequence(
  	    TeleportIn(1.0,0.0),
  	    SetState("body"->"boltAttack"),
  	    new Succeeder(new ParallelWhileAnyRunning(
  	      new Sequence(
  	        Sleep(600),
  		    SpawnBolt
  	      ),
  	      WaitForAnimation("body")
  	    )),
  	    SetState("body"->"boltTeleport"),
  	    PlaySound("small_warp"),
  	    WaitForAnimation("body")
  	  ))
  
  /**
   * Each run eases the boss's velocity 4% toward a vector of length 0.2 aimed at the player. For
   * example, from rest the first run gives speed 0.008.
   */
  def HatChase: Action = {
    val lerp = 0.04
    val targetSpeed = 0.2
    (() => {
      var p = root.mob.getPhysics
      val targetVel =
          getPlayerMob.getPosition.subtract(position).unit.multiply(targetSpeed)
      val v = p.velocity.multiply(1.0-lerp).add(targetVel.multiply(lerp))
      p = p.setVelocity(v)
      root.mob.setPhysics(p)
    }): UnitFunc
  }
  
  /**
   * A bat starts at the body's z, inherits the boss's current velocity and has friction 0.1. It
   * gets a coin drop with probability 0.75.
   */
  def hatBatFactory: String=>Mob = {
    id =>
    val mob = new BatMob(id)
    mob.setZ(parts("body").z)
    mob.setPhysics(mob.getPhysics.setVelocity(
        root.mob.getPhysics.velocity)
        .setFriction(0.1))
    if (Math.random() < 0.75)
      mob.setCustomDrop(ItemRegistry.generate("COIN"))
    mob
  }
  /**
   * The bat spawns half a unit to the left (negative x) of the boss.
   */
  def SpawnBat: Action = new Sequence(
      PlaySound("falling"),
      Spawn(hatBatFactory, Some(position.add(-0.5,0))))
  
  /**
   * Three bats come at one-second spacing. A proximity branch, which spawns a bat only while the
   * boss is within 0.5 of the player, then runs beside an 8-second sleep. The Failer stops that
   * branch from ending the parallel, so the sleep decides when it ends.
   */
  def HatSpawn: Action = new Sequence(
      SpawnBat,
      Sleep(1000),
      SpawnBat,
      Sleep(1000),
      SpawnBat,
      ParallelUntilSuccess(
        new Failer(new Sequence(
            ((() => position.distanceTo(getPlayerMob.getPosition) < 0.5):BoolFunc),
            SpawnBat,
            Sleep(1000)
        )),
        Sleep(8000)
      )) 
  
  /**
   * The hover-sound branch is wrapped in a Failer, so only the main sequence finishing ends the
   * attack.
   */
  def HatAttack: Action =
    ParallelUntilSuccess(
      new Failer(new Sequence(
        PlaySound("ufo_hover"),
        Sleep(2500)
      )),
      new Sequence(
        TeleportIn(1.0,1.0),
        SetState("body"->"hatTransform","shadow"->"visible"),
	    WaitForAnimation("body"),
	    ParallelUntilSuccess(
	      new Failer(HatChase),
	      new Failer(HatSpawn),
	      Sleep(15000)
	    ),
	    (() => root.mob.setPhysics(root.mob.getPhysics.setFriction(0.1))):UnitFunc,
	    SetState("body"->"hatTeleport"),
	    PlaySound("small_warp"),
	    WaitForAnimation("body"),
	    SetState("shadow"->"default"),
	    (() => root.mob.setPhysics(root.mob.
	        getPhysics.setFriction(0).setVelocity(new Vec2D(0,0)))):UnitFunc
      )
    )
  
  /**
   * Spawns eight cards indexed 0–7 at the boss, one chosen as heart and one as bomb. If both draws
   * pick the same index, the heart wins and no bomb appears; e.g. heartNum 3 and bombNum 3 make
   * card 3 a heart.
   */
  def SpawnCards: Action = (() => {
    // Flooring random*8 gives an integer from 0 to 7.
    val heartNum = Math.floor((Math.random()*8).floatValue).intValue
    val bombNum = Math.floor((Math.random()*8).floatValue).intValue
    for (i <- 0 until 8) {
      var kind = "default"
      if (i == heartNum) kind = "heart"
      else if (i == bombNum) kind = "bomb"
      val card = startNPCAt(classOf[HattieCard], position, i, kind)
      card.setPosition(position)
    }
    playSound("fireball")
  }):UnitFunc
  
  /**
   * One branch plays the attack animation and then switches to "cardTeleport". The other spawns
   * the cards and waits until findMobs("card") returns none. The Succeeder hides the parallel's
   * result from callers.
   */
  def CardAttack: Action =
    new Sequence(
      TeleportInToCenter(0,0),
      SetState("body"->"cardAttack"),
      new Succeeder(new ParallelWhileAnyRunning(
        new Sequence(
          WaitForAnimation("body"),
          PlaySound("small_warp"),
          SetState("body"->"cardTeleport")
        ),
        new Sequence(
          SpawnCards,
          new RepeatUntilSuccess(
            ((() => findMobs("card").size() == 0):BoolFunc)
          )
        )
      ))
    )

  /**
   * For one second each step points the boss straight away from the player and moves its speed 5%
   * of the way toward 0.125. For example, from rest the speed goes 0 → 0.00625 → about 0.0124.
   */
  def HeadIdleReverse: Action = {
    val speedLerp = 0.05
    val targetSpeed = 0.125
    new Sequence(
        RepeatMillis(1000, (() => {
            val playerDisp = getPlayerMob.getPosition.subtract(position)
            val rev = playerDisp.multiply(-1).unit
            val phys = root.mob.getPhysics
            val curSpeed = phys.velocity.magnitude
            var nextSpeed = curSpeed + speedLerp*(targetSpeed-curSpeed)
            root.mob.setPhysics(phys.setVelocity(rev.multiply(nextSpeed))
                .setFriction(0.1))
          }):UnitFunc),
        Sleep(100)
    )
  }
  
  /**
   * The charge direction is fixed once at the start, at speed 1.0, so the dash does not follow the
   * player. StepBy repeats until it fails. The boss then bounces back at a third of the charge
   * velocity, jumps, waits until Grounded succeeds, and stops.
   */
  def HeadAttackCharge: Action = {
    val vel = new Slot[Vec2D](new Vec2D(0,0))
    val speed = 1.0
    new Sequence(
      (() =>
        vel := getPlayerMob.getPosition.subtract(position).unit.multiply(speed)):UnitFunc,
      PlaySound("whoosh"),
      new RepeatUntilFailure(
          StepBy(vel)),
      PlaySound("mob_bounce"),
      ShakeScreen(),
      (() => {
        root.mob.setPhysics(root.mob.getPhysics.setVelocity(vel.get.multiply(-0.333)).setFriction(0))
        true
      }):BoolFunc,
      Jump(),
      new RepeatUntilSuccess(Grounded()),
      (() => {
        root.mob.setPhysics(root.mob.getPhysics.setVelocity(new Vec2D(0,0)).setFriction(0))
        true
      }):BoolFunc
    )
  }
  
  /**
   * The boss appears within ±6 by ±3 of the centre and then runs three rounds of retreat followed
   * by a charge.
   */
  def HeadAttack: Action =
    new Sequence(
      TeleportInToCenter(6,3),
      SetState("body"->"headTransform"),
      WaitForAnimation("body"),
      new RepeatN(3,
        new Sequence(
          SetState("body"->"headIdle"),
          HeadIdleReverse,
          SetState("body"->"headAttack"),
          HeadAttackCharge
        )
      ),
      SetState("body"->"headTeleport"),
      PlaySound("small_warp"),
      WaitForAnimation("body")
    )
  
  
  /**
   * Largest glitchiness among all player mobs; 0.0 when there are none.
   */
  def getMaxGlitchiness(): Double = {
    var result = 0.0
    getPlayerMobs foreach { pm:PlayerMob =>
      result = Math.max(pm.getGlitchiness, result)
    }
    result
  }
  
  /**
   * The boss fakes hiding at a random spot within ±6 by ±3 of the centre while glitching blocks
   * and drifting. A hurt message counts only while some player has glitchiness above zero. Without
   * such a hit the stunned check fails, and the outer Succeeder still reports success to Phase1.
   * After a counted hit the boss is stunned and can take a real hit that raises damage.
   */
  def HiddenAttack(damage: Slot[Int]): Action = {
    val acc = 0.001
    val dir = new Slot[Vec2D](new Vec2D(0,0))
    val stunned = new Slot[Boolean](false)
    val dest = new Slot[Vec2D](new Vec2D(0,0))
    new Succeeder(new Sequence(
      // start at a random position
      (() => {
        val center = new Vec2D(getScene().getWidth()/2.0, getScene().getHeight()/2.0)
        position = center.add(
            6*(2.0*Math.random()-1.0),
            3*(2.0*Math.random()-1.0))
      }):UnitFunc,
      
      SetState("body"->"fakeHidden"),
      
      // continue action until hurt message received
      (() => stunned := false):UnitFunc,
      new Dynamic(
        ReceivedMessage({
          // Stores the hit direction for the knockback that follows.
          case message: NPCMob.HurtMessage if getMaxGlitchiness() > 0 =>
              dir := message.direction
              stunned := true
        }:PartialFunction[Any,Unit]),
        new Sequence(
      
      
      // destabilize the screen for 8 seconds while drifting around
      ParallelUntilSuccess(
        Sleep(8000),
        new Failer(new Sequence(
          (() => {
            // Every 250 ms one random whole-tile block has its glitch flag flipped.
            val r = new java.util.Random()
            val x = r.nextInt(getScene().getWidth())
            val y = r.nextInt(getScene().getHeight())
            val b = getScene().getBlock(x,y)
            b.setGlitch(!b.isGlitch)
          }):UnitFunc,
          Sleep(250)
        )),
        new Failer(new Sequence(
          (() => dest := new Vec2D(
              Math.random()*getScene().getWidth(),
              Math.random()*getScene().getHeight())):UnitFunc,
          RepeatMillis(1000, (() => {
              // A constant 0.001 acceleration toward the random destination, chosen once for this
              // 8-second window.
              val a = dest.subtract(position).unit.multiply(acc)
              root.mob.setPhysics(root.mob.getPhysics.setAcceleration(a))
            }):UnitFunc)
        ))
      ),
      (() =>
        root.mob.setPhysics(root.mob.getPhysics.setAcceleration(new Vec2D(0,0)))
      ):UnitFunc,
      SetState("body"->"hidden")
      )),
      (() =>
        root.mob.setPhysics(root.mob.getPhysics.setAcceleration(new Vec2D(0,0)))
      ):UnitFunc,
      
      // continue only if hit
      ((() => stunned.get):BoolFunc),
      
      // when hit, unglitch the world and become vulnerable to attack
      new Succeeder(new Sequence(
          (() => {
            // True when any player has glitchiness above zero. The inner Succeeder lets the stun
            // go ahead even when there is nothing to reset.
            var result = false
            getPlayerMobs foreach { pm:PlayerMob =>
              result ||= (pm.getGlitchiness > 0)
            }
            result
          }):BoolFunc,
          (() => resetGlitchiness):UnitFunc,
          PlaySound("unglitch")
      )),
      SetState("body"->"stunStart"),
      (() => {
          // Knocked back along the hit direction at 0.125 with friction 0.2.
          val v = dir.unit.multiply(0.125)
          root.mob.setPhysics(
              root.mob.getPhysics.setVelocity(v).setFriction(0.2))
      }):UnitFunc,
      
      // take a hit, or teleport away after a while
      Sleep(600),
      new Dynamic(
        new Sequence(
          ReceivedMessage({
            // Each real hit raises the damage shared with Phase1.
            case message: NPCMob.HurtMessage =>
              damage := damage.get + 1
              dir := message.direction
          }:PartialFunction[Any,Unit]),
          PlaySound("hurt_enemy"),
          (() => {
              val v = dir.unit.multiply(0.125)
              root.mob.setPhysics(
                  root.mob.getPhysics.setVelocity(v).setFriction(0.2))
          }):UnitFunc,
          SetState("body"->"hurt"),
          Sleep(1000),
          new Succeeder(new Sequence(
            ((() => damage.get < 2):BoolFunc),
            SetState("body"->"stunTeleport"),
            PlaySound("small_warp"),
            WaitForAnimation("body")
          ))
        ),
        new Sequence(
          Sleep(4000),
          SetState("body"->"stunTeleport"),
          PlaySound("small_warp"),
          WaitForAnimation("body")
        )
      )
    ))
  }
  
  /**
   * Replaces the boss's physics with a new PhysicsComponent, dropping whatever the previous attack
   * set.
   */
  def ClearPhysics: Action =
    (() => root.mob.setPhysics(new PhysicsComponent)):UnitFunc
  
  /**
   * The damage Slot is created once, so hits add up across every loop pass. After the first hit,
   * and only when there is no second phase, compassion is enabled on later passes. The loop ends
   * once damage reaches 2.
   */
  def Phase1: Action = {
    val damage = new Slot[Int](0)
    new RepeatUntilSuccess(
      new Sequence(
        ClearPhysics,
        BoltAttack,
        Sleep(1000),
        ClearPhysics,
        HatAttack,
        Sleep(1000),
        ClearPhysics,
        CardAttack,
        Sleep(1000),
        ClearPhysics,
        HeadAttack,
        Sleep(1000),
        ClearPhysics,
        new Succeeder(new Sequence(
          new Inverter(HasSecondPhase),
          ((() => damage >= 1):BoolFunc),
          EnableCompassion(true)
        )),
        HiddenAttack(damage),
        Sleep(1000),
      
        ((() => damage >= 2):BoolFunc)
      )
    )
  }
  
  /**
   * Three seconds of Corrupt, then the transform animation under new music, with Corrupt(100)
   * running until that animation ends.
   */
  def GlitchOut: Action = {
    new Sequence(
      RepeatMillis(3000, Corrupt()),
      SetState("body"->"glitchTransform"),
      SetMusic("glitch_boss"),
      ParallelUntilSuccess(
        Corrupt(100),
        WaitForAnimation("body")
      )
    )
  }
  
  /**
   * Makes the four after-image parts active at the boss's position; the follower in behaviorTree
   * then trails them.
   */
  def CreateAfterImages: Action = unitCodeToAction2 {
    for (i <- 0 until 4) {
      val part = parts("after"+i)
      part.state = "active"
      part.position = position
    }
  }
  /**
   * Marks the after-images "hiding", so the follower pulls them back into the boss.
   */
  def DestroyAfterImages: Action = unitCodeToAction2 {
    for (i <- 0 until 4) {
      val part = parts("after"+i)
      part.state = "hiding"
    }
  }
  
  /**
   * The boss wanders for 5 seconds, then accelerates toward the player until within 5.5 of them. A
   * non-explosion hit during this knocks it back, adds to hits and sets wasHit. The sequence
   * succeeds only if a hit happened, which lets Phase2 go on to GlitchScream.
   */
  def GlitchIdle(hits: Slot[Int]): Action = {
    val acc = 0.005
    val dest = new Slot[Vec2D](new Vec2D(0,0))
    val dir = new Slot[Vec2D](new Vec2D(0,0))
    val wasHit = new Slot[Boolean](false)
    new Sequence(
      (() => wasHit := false):UnitFunc,
      new Dynamic(
        new Sequence(
            ReceivedMessage({
              // Damage of type "explosion" is ignored here.
              case message: NPCMob.HurtMessage if message.damageType != "explosion" =>
                dir := message.direction
                parts("body").mob.setDamaged
            }:PartialFunction[Any,Unit]),
            PlaySound("hurt_enemy"),
            (() => {
                val v = dir.unit.multiply(0.125)
                root.mob.setPhysics(
                    root.mob.getPhysics.setAcceleration(new Vec2D(0,0))
                               .setVelocity(v).setFriction(0.2))
            }):UnitFunc,
            (() => hits := hits.get + 1):UnitFunc,
            (() => wasHit := true):UnitFunc,
            DestroyAfterImages,
            Sleep(1000)
        ),
        new Sequence(
          CreateAfterImages,
          SetState("body"->"glitchIdle"),
          ParallelUntilSuccess(
            Sleep(5000),
            new Failer(new Sequence(
              (() => dest := new Vec2D(
                  Math.random()*getScene().getWidth(),
                  Math.random()*getScene().getHeight())):UnitFunc,
              RepeatMillis(1000, (() => {
                  val a = dest.subtract(position).unit.multiply(acc)
                  root.mob.setPhysics(root.mob.getPhysics.setAcceleration(a))
                }):UnitFunc)
            ))
          ),
          new RepeatUntilSuccess(new Sequence(
              (() => {
                  val a = getPlayerMob.getPosition.subtract(position).unit.multiply(acc)
                  root.mob.setPhysics(root.mob.getPhysics.setAcceleration(a))
                }):UnitFunc,
              (() =>
                getPlayerMob.getPosition.distanceTo(position) <= 5.5):BoolFunc
          )),
          DestroyAfterImages
        )
      ),
      (() => wasHit.get):BoolFunc
    )
  }
  
  /**
   * A beam point orbits the boss on an ellipse whose y axis is scaled by 0.75, with radius up to
   * 5, for 2 seconds. It starts opposite the player's angle. Beam positions are recorded every 10
   * ms and replayed as explosions starting 250 ms later.
   */
  def GlitchBeam: Action = {
    val lerp = 0.5
    val yScale = 0.75
    val minAVel = Math.PI*2
    val maxAVel = Math.PI*6
    val maxR = 5.0
    val r = new Slot[Double](0)
    val targetAngle = new Slot[Double](0)
    val a = new Slot[Double](0)
    val lastTime = new Slot[Long](0)
    val explosionSpacing = 10
    val explosionDelay = 250
    // The queue of recorded beam positions is rebuilt at the start of each run.
    val explosionPoint = new Slot[List[Vec2D]](null)
    new Sequence(
      (() => explosionPoint := new ArrayList[Vec2D]):UnitFunc,
      (() => {
          val displ = getPlayerMob.getPosition.subtract(position)
          val sdispl = new Vec2D(displ.x, displ.y/yScale)
          r := Math.min(maxR, sdispl.magnitude)
          // atan2 takes (x, y) rather than (y, x), to match sin for x and cos for y when the
          // target is placed.
          targetAngle := Math.atan2(sdispl.x, sdispl.y)
          a := targetAngle.get + Math.PI
          lastTime := now
          parts("beamPoint").position = position
      }):UnitFunc,
      SetState("body"->"glitchBeam","beamPoint"->"active"),
      ParallelUntilSuccess(
        new Sequence(
          Sleep(explosionDelay),
          new Repeater(new Sequence(
            Sleep(explosionSpacing),
            unitFuncToAction(() => {
                // explode the oldest recorded beam point and glitch the blocks around it
                if (explosionPoint.get.size > 0) {
                  // The oldest point is exploded first, so explosions trail the beam in order.
                  val pt = explosionPoint.get.remove(0)
                  spawn(explosionFactory, Some(pt))
                  // Both bounds use their own random offset of up to 2 tiles, and the range
                  // excludes its end. If both round to the same value no column is touched; e.g.
                  // pt.x 5 with offsets 0.2 and 0.2 gives 5 until 5.
                  for (x <- Math.round((pt.x-Math.random()*2).floatValue) until
                            Math.round((pt.x+Math.random()*2).floatValue))
                    for (y <- Math.round((pt.y-Math.random()*2).floatValue) until
                              Math.round((pt.y+Math.random()*2).floatValue)) {
                      val b = getScene().getBlockBounded(x, y)
                      b.setGlitch(!b.isGlitch)
                      b.setJitter(500)
                    }
                }
                cpsPass
            })
          ))
        ),
        new Failer(new Sequence(
          Sleep(explosionSpacing),
          ((() =>
              explosionPoint.get.add(parts("beamPoint").position)
            ):BoolFunc)
        )),
        new Failer(new Sequence(
          PlaySound("laser"),
          Sleep(1000)
        )),
        RepeatMillis(2000, new Sequence(
          (() => {
              val targetPos = position.add(
                  r.get*Math.sin(a.get),
                  yScale*r.get*Math.cos(a.get))
              val beamPoint = parts("beamPoint")
              beamPoint.position =
                  // Each step the beam point moves halfway toward its target.
                  beamPoint.position.add(
                      targetPos.subtract(beamPoint.position).multiply(lerp))
          }):UnitFunc,
          (() => {
              val t = now
              // Elapsed seconds since the last step, so angular speed is in radians per second
              // whatever the step rate.
              val dt = (t-lastTime.get)/1000.0
              lastTime := t
              // Speed ranges from 2π to 6π rad/s and depends on the angle from the player's
              // direction. At the start a − target = π, so the cosine term is 0, the factor is 0.5
              // and the speed is 4π.
              val aVel = minAVel +
                (maxAVel-minAVel) * (0.5*Math.cos((a.get-targetAngle.get)/2.0)+0.5)
              a := a.get + aVel*dt
          }):UnitFunc,
          (() => {
              val beam = parts("beam")
              beam.sprite.setLineTarget(
                  parts("beamPoint").position
                      .subtract(position)
                      .add(0,beam.offsetZ))
          }):UnitFunc
        ))
      ),
      SetState("beamPoint"->"default"),
      (() => {
          val beam = parts("beam")
          // Clears the beam line once the parallel ends.
          beam.sprite.setLineTarget(null)
      }):UnitFunc
    )
  }
  
  
  /**
   * Glitch bats start at z equal to the scene height, inherit the boss's velocity and always drop
   * a coin.
   */
  def glitchBatFactory: String=>Mob = {
    id =>
    val mob = new GlitchBatMob(id)
    mob.setZ(getScene().getHeight())
    mob.setPhysics(mob.getPhysics.setVelocity(
        root.mob.getPhysics.velocity)
        .setFriction(0.1))
    mob.setCustomDrop(ItemRegistry.generate("COIN"))
    mob
  }
  /**
   * The spawn point lies at least one unit inside each scene edge.
   */
  def SpawnGlitchBat: Action = new Sequence(
      PlaySound("falling"),
      Spawn(glitchBatFactory,
          Some(new Vec2D(1+Math.random()*(getScene().getWidth()-2),
                     1+Math.random()*(getScene().getHeight()-2)))))
  
  
  /**
   * The player's direction is snapped to the nearest cardinal direction, and the player is pushed
   * that way at 0.5 while glitch bats spawn every 150 ms for 4 seconds. Afterwards the player's
   * physics is replaced with a new component.
   */
  def GlitchScream: Action = {
    val throwPlayerSpeed = 0.5
    val dir = new Slot[Direction](Direction.O)
    new Sequence(
      SetState("body"->"glitchScream"),
      PlaySound("glitch_scream"),
      (() => {
        val pm = getPlayerMob
        val disp = pm.getPosition.subtract(position).unit
        dir := disp.nearestCardinalDirection
      }):UnitFunc,
      ParallelUntilSuccess(
        new Failer((() => {
          val pm = getPlayerMob
          pm.setPhysics(pm.getPhysics.setVelocity(
              dir.toVec2D.multiply(throwPlayerSpeed)))
        }):UnitFunc),
        RepeatMillis(4000, new Sequence(
          SpawnGlitchBat,
          Sleep(150)
        ))
      ),
      (() => {
          val pm = getPlayerMob
          pm.setPhysics(new PhysicsComponent)
      }):UnitFunc
    )
  }

  /**
   * The hits Slot lives across passes, and compassion is enabled once hits reaches 2. If
   * GlitchIdle sees no hit, the Selector falls back to the beam. When a hit brings the count to 3,
   * both hits < 3 checks fail, the Selector fails, and RepeatUntilFailure ends the phase.
   */
  def Phase2: Action = {
    val hits = new Slot[Int](0)
    new RepeatUntilFailure(
        new Sequence(
          ClearPhysics,
          new Selector(
            new Sequence(
              new Succeeder(new Sequence(
                (() => hits >= 2):BoolFunc,
                EnableCompassion(true)
              )),
              GlitchIdle(hits),
              ((() => hits < 3):BoolFunc),
              ClearPhysics,
              GlitchScream
            ),
            new Sequence(
              ((() => hits < 3):BoolFunc),
              ClearPhysics,
              GlitchBeam
            )
          )
        )
    )
  }
  
  /**
   * The after-image follower runs beside the fight, held open by its Failer. The Succeeder lets
   * the fight's success end the parallel. Without a second phase the boss goes straight to a hurt
   * pose and dies.
   */
  override def behaviorTree =
    ParallelUntilSuccess(
      new Failer((() => {
          // Each active after-image moves 20% toward the one before it in the chain, with after0
          // following the boss.
          var target = position;
          for (i <- 0 until 4) {
            val after = parts("after"+i)
            if (after.state == "active") {
              after.position = after.position.add(
                  target.subtract(after.position).multiply(0.2))
            } else if (after.state == "hiding") {
              after.position = after.position.add(
                  position.subtract(after.position).multiply(0.2))
              // A hiding image within 1/16 of the boss goes back to "default".
              if (after.position.distanceTo(position) <= 1.0/16)
                after.state = "default"
            }
            target = after.position
          }
        }):UnitFunc),
      new Succeeder(new Sequence(
        BossIntro,
        Phase1,
        new Selector(
          new Sequence(
            HasSecondPhase,
            new Succeeder(
              new Sequence(
                GlitchOut,
                Phase2,
                SetState("body"->"death"),
                BossDeath
              )
            )
          ),
          new Succeeder(new Sequence(
            SetState("body"->"hurt"),
            BossDeath
          ))
        )
      ))
    )
}
