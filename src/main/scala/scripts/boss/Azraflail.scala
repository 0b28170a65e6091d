/*
 * Drives a boss built from three sprite parts, "body", "mace" and "tether", through a behavior
 * tree: intro, a phase where the body spins the mace on a widening loop, a phase where it lifts
 * the mace and throws it at the player, then death. Each part controller is a looping action that
 * gives up control once per update through Action.suspend. The tether is drawn as a line from just
 * above the mace to an anchor on the body, and that anchor is read from the "tetherConfig" config
 * by the body's state and frame. MaceUtil holds the mace's polar position around root, and its
 * angularVelocity is state that carries over between updates. Phase1 keeps its hit count in Slots
 * that the tree's closures read and write, and only once Phase1 has ended does Phase2 start.
 */
package scripts.boss

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Poly2D
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.{Action => MobAction}
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.scripting.SpritePart
import net.bytten.inceptus.scripting.behavior._
import net.bytten.json.JSON
import net.bytten.json.JSONUtil
import scala.collection.JavaConversions._

class Azraflail extends BossScript(
  "/sprites/boss/azraflail/azraflail.parts.json") {

  /**
   * Finishes at once without touching the part; Phase1 and Phase2 give it to the mace while
   * ThrowMace, Step or physics move the mace.
   */
  def controlNull(part: SpritePart) = unitFuncToAction2 { () => }

  /**
   * Runs for the whole fight: while the body is in "hurt" the line target is cleared so no tether
   * is drawn, and otherwise it is rebuilt every update so it follows both ends.
   */
  def controlTether(part: SpritePart) = unitFuncToAction { () =>
    while (true) {
      if (parts("body").state == "hurt") {
        parts("tether").sprite.setLineTarget(null)
      } else {
        updateTetherVisible()
      }
      Action.suspend
    }
  }

  def controlTetherless(part: SpritePart) = unitFuncToAction2 { () =>
    val tether = parts("tether")
    tether.sprite.setLineTarget(null)
  }

  /**
   * Falls back in three levels: the body's state key, then "default", then an empty object. An
   * object is then looked up by frame, for example the key "3" when the fixed frame is 3, and then
   * by "default", giving (0, 0) if neither is there. A value that is not an object is parsed as
   * one vector for every frame.
   */
  def bodyTetherOffset = {
    val offsetConfig = config.get("tetherConfig")
    val body = parts("body")
    // get the config object with the matching state if it is available, or
    // else the config for the default state if it is available, or an empty
    // config object if neither are available
    val stateOffsetConfig = offsetConfig.get(
        body.state,
        offsetConfig.get("default", JSON.`object`()))
    // if the state's config is an object literal...
    if (stateOffsetConfig.isObject) {
      // look for an object key matching the fixed frame of the body's sprite
      val key = ""+body.sprite.getFixedFrame
      if (stateOffsetConfig.has(key))
        stateOffsetConfig.get(JSONUtil.cVec2D, key)
      else // or default to an object key equal to "default" if it exists
        stateOffsetConfig.get(JSONUtil.cVec2D, "default", new Vec2D(0, 0))
    } else
      // if the state's config was not an object literal, just parse the value
      stateOffsetConfig.as(JSONUtil.cVec2D)
  }

  /**
   * Sits the tether 0.0625 above the mace at the mace's height. The line target is relative to the
   * tether, and the height gap between root and tether is taken off y: if root.z - part.z is 2,
   * the target moves 2 further up.
   */
  def updateTetherVisible() {
    val part = parts("tether")
    val mace = parts("mace")
    part.position = mace.position.add(0, -0.0625)
    part.z = mace.z
    val target0 = root.position.add(bodyTetherOffset).subtract(part.position)
    val target = new Vec2D(target0.x, target0.y - (root.z - part.z))
    part.sprite.setLineTarget(target)
  }

  /**
   * First pushes the mace 1% of the way toward a point one unit right of root per update while it
   * is closer than 0.5. After that it only pulls the mace back, 1% of the gap per update, when it
   * is more than 2 away, so between those limits it rests where gravity leaves it.
   */
  def controlMaceHeld(part: SpritePart) = unitFuncToAction { () =>
    part.mob.setAffectedByGravity(true)
    // push the mace out while it is too close to the body
    while (part.position.distanceTo(root.position) < 0.5) {
      val targetPos = root.position.add(1, 0)
      val delta = targetPos.subtract(part.position)
      part.position = part.position.add(delta.multiply(0.01))
      Action.suspend
    }
    // then pull it back whenever it strays too far
    while (true) {
      val delta = root.position.subtract(part.position)
      if (delta.magnitude > 2)
        part.position = part.position.add(delta.multiply(0.01))
      Action.suspend
    }
  }

  /**
   * Picks the nearest of eight unit directions to the body-to-mace direction. The frame shown is
   * one past that direction's index, wrapping: a mace along (1, 0) is index 2 and shows frame 3,
   * while index 7 wraps to frame 0.
   */
  def updateSpinningBody() {
    val frameVectors = List(
      (new Vec2D(0, 1), 0),
      (new Vec2D(1, 1), 1),
      (new Vec2D(1, 0), 2),
      (new Vec2D(1, -1), 3),
      (new Vec2D(0, -1), 4),
      (new Vec2D(-1, -1), 5),
      (new Vec2D(-1, 0), 6),
      (new Vec2D(-1, 1), 7)).map { p => (p._1.unit, p._2) }
    val body = parts("body")
    val mace = parts("mace")
    val dir = mace.position.subtract(body.position).unit
    var bestFrame = 0
    var bestDistance = 100.0
    for ((vec, frame) <- frameVectors) {
      val distance = vec.distanceTo(dir)
      if (distance < bestDistance) {
        bestFrame = frame
        bestDistance = distance
      }
    }
    body.sprite.setFixedFrame((bestFrame+1) % frameVectors.size)
  }

  /**
   * Keeps the mace's offset from root in a space where y is divided by radiusYRatio, so an even
   * circle there is a flattened ellipse on screen. mace and origin are read again on every call,
   * so each getter sees the current positions.
   */
  object MaceUtil {
    def mace = parts("mace")
    def origin = root.position

    def offset = mace.position.subtract(origin)

    val radiusYRatio = 0.55

    def skew(v: Vec2D) = new Vec2D(v.x, v.y / radiusYRatio)
    def unskew(v: Vec2D) = new Vec2D(v.x, v.y * radiusYRatio)

    def skewedOffset = skew(offset)
    def setSkewedOffset(o: Vec2D) {
      mace.position = origin.add(unskew(o))
    }

    /**
     * setAngle keeps the current radius and setRadius keeps the current angle, so the spin and the
     * grow or shrink steps can be applied one after the other in each update.
     */
    def angle = Math.atan2(skewedOffset.y, skewedOffset.x)
    def setAngle(a: Double) {
      val r = radius
      setSkewedOffset(new Vec2D(r*Math.cos(a), r*Math.sin(a)))
    }

    def radius = skewedOffset.magnitude
    def setRadius(r: Double) {
      val a = angle
      setSkewedOffset(new Vec2D(r*Math.cos(a), r*Math.sin(a)))
    }

    var angularVelocity = 0.0
  }

  /**
   * For 7000 ms the speed eases toward maxSpeed by 3% of the gap and the radius toward maxRadius
   * by 2%, for example 0.5 + (7 - 0.5) * 0.02 = 0.63 on the first step. After that both ease back
   * toward the minimums, forever. The angle falls by the speed on each update.
   */
  def controlMaceSpinning(part: SpritePart) = unitFuncToAction { () =>
    import MaceUtil._
    val minSpeed = 0.05235987755982988
    val maxSpeed = 0.10471975511965977
    val maxRadius = 7
    val minRadius = 0.5
    angularVelocity = minSpeed

    var oldBodyTetherOffset: Vec2D = null
    // Bounds are given relative to the mace: the previous and present tether anchors, a point 0.25
    // outward along the mace's direction, and the mace's previous spot. Together these cover the
    // area swept since the last update, so a fast mace cannot pass through the player between
    // frames. The same polygon is used for contact, damage and a "touch" action.
    def updateMaceBounds(oldOffset: Vec2D) {
      val presentExtremity = offset.unit.multiply(0.25)
      val previousExtremity = oldOffset.subtract(offset)
      val bodyExtremity = bodyTetherOffset.subtract(offset)
      // no previous body tether offset on the first update
      if (oldBodyTetherOffset == null) oldBodyTetherOffset = bodyTetherOffset
      val points = List(
        oldBodyTetherOffset.subtract(offset),
        bodyExtremity, presentExtremity, previousExtremity)
      oldBodyTetherOffset = bodyTetherOffset
      val bounds = new Poly2D(seqAsJavaList(points))
      part.mob.setBounds(bounds)
      part.mob.setDamageBounds(bounds)
      part.mob.getActions().add(new MobAction("touch", bounds))
    }

    forMillis(7000) {
      val oldOffset = offset
      angularVelocity += (maxSpeed - angularVelocity)*0.03
      setAngle(angle - angularVelocity)
      if (radius < maxRadius) {
        setRadius(radius + (maxRadius - radius)*0.02)
      }
      updateSpinningBody()
      updateMaceBounds(oldOffset)
      updateTetherVisible()
      Action.suspend
    }
    while (true) {
      val oldOffset = offset
      angularVelocity += (minSpeed - angularVelocity)*0.02
      setAngle(angle - angularVelocity)
      if (radius > minRadius) {
        setRadius(radius + (minRadius - radius)*0.01)
      }
      updateSpinningBody()
      updateMaceBounds(oldOffset)
      updateTetherVisible()
      Action.suspend
    }
  }

  /**
   * Launches the mace at right angles to its radial direction, at speed 0.5 with friction and some
   * bounce, so it flies off along its line of spin. Each component that lies outside the scene is
   * reversed, and once the speed drops to 0.0125 or less the mace goes back to "held".
   */
  def ThrowMace = unitFuncToAction { () =>
    playSound("bush_break")
    import MaceUtil._

    val thrownAngle = angle - math.Pi/2
    val arcMag = 0.5
    val velocity = new Vec2D(arcMag * Math.cos(thrownAngle),
                             arcMag * Math.sin(thrownAngle))
    val origPhysics = mace.mob.getPhysics()
    mace.mob.setPhysics(origPhysics.setVelocity(velocity)
                                   .setFriction(0.05)
                                   .setBounciness(0.4))

    while (mace.mob.getPhysics().velocity.magnitude > 0.0125) {
      val vel = mace.mob.getPhysics().velocity
      if (mace.position.x < 0 || mace.position.x >= getScene.getWidth)
        mace.mob.setPhysics(mace.mob.getPhysics().
            setVelocity(new Vec2D(-vel.x, vel.y)))
      if (mace.position.y < 0 || mace.position.y >= getScene.getHeight)
        mace.mob.setPhysics(mace.mob.getPhysics().
            setVelocity(new Vec2D(mace.mob.getPhysics().velocity.x, -vel.y)))
      Action.suspend
    }
    mace.state = "held"
  }

  /**
   * Each round starts the body moving in a random direction at 0.0125, bouncing off everything,
   * while the mace spins. A hurt message during the spin breaks the tether, and only then is the
   * mace thrown and the body open to hits. hit is a flag, so any number of hurts in one throw
   * count as one. The round loop ends when the third counted hit makes hits < 3 false.
   */
  def Phase1: Action = {
    val tetherBroke = new Slot(false)
    val hit = new Slot(false)
    val hits = new Slot(0)
    val dir = new Slot(new Vec2D(0, 0))

    new Sequence(
      RepeatMillis(3000,
        new Sequence(
          SetState("body" -> "default", "mace" -> "held"),
          ControlPart("mace", controlMaceHeld))),
      new RepeatUntilFailure(new Sequence(
        unitFuncToAction2 { () => tetherBroke := false; hit := false },
        unitFuncToAction2 { () => dir := new Vec2D(2*Math.random()-1,
                                                   2*Math.random()-1).unit },
        unitFuncToAction2 { () =>
          // A fresh PhysicsComponent with friction 0 and bounciness 1 keeps the body moving at the
          // same speed until it is replaced after the spin.
          root.mob.setPhysics(new PhysicsComponent().
                              setVelocity(slotToValue(dir).multiply(0.0125)).
                              setFriction(0).
                              setBounciness(1)) },
        ParallelUntilSuccess(
          ReceivedMessage { case _: HurtMessage => tetherBroke := true },
          new Sequence(
            SetState("body" -> "spinning", "mace" -> "spinning"),
            RepeatMillis(10000,
              ControlPart("mace", controlMaceSpinning)))),
        unitFuncToAction2 { () => root.mob.setPhysics(new PhysicsComponent()) },
        new Succeeder(
          new Selector(
            boolFuncToAction2 { () => !tetherBroke.get },
            ParallelUntilFailure(
              ControlPart("tether", controlTetherless),
              ControlPart("mace", controlNull),
              new Failer(new Sequence(
                ParallelUntilSuccess(
                  new Failer(new Sequence(
                    Sleep(50),
                    new Repeater(new Sequence(
                      ReceivedMessage { case _: HurtMessage => hit := true },
                      PlaySound("hurt_enemy"),
                      SetState("body" -> "hurt"),
                      unitFuncToAction2 { () =>
                        // Hurts start being taken 50 ms into the throw, and they are taken only
                        // until the throw and the one-second pause after it have ended.
                        val body = parts("body")
                        body.mob.setDamaged()
                      })))),
                  new Sequence(
                    SetState("body" -> "prone", "mace" -> "spinning"),
                    unitFuncToAction2 { () =>
                      val mace = parts("mace")
                      mace.reloadState()
                    },
                    ThrowMace,
                    Sleep(1000))),
                boolFuncToAction2 { () => if (hit.get) hits := hits.get+1; hits.get < 3 },
                SetState("body" -> "creeping"),
                new RepeatUntilFailure(
                  new Sequence(
                    boolFuncToAction2 { () => hits.get < 3 },
                    Step(RSlot {
                      // The body creeps toward the mace until it is within 0.5, but it stops at
                      // once if three hits have been counted.
                      val mace = parts("mace")
                      mace.position.subtract(root.position).unit
                    }),
                    boolFuncToAction2 { () =>
                      val mace = parts("mace")
                      mace.position.distanceTo(root.position) > 0.5
                    }))))))),
        boolFuncToAction2 { () => hits.get < 3 })))
  }

  /**
   * Turns gravity off and moves the mace 30% of the way toward a spot 2.5 above root on each
   * update. The loop stops once it is within 0.125 on the ground plane and less than 0.125 below
   * the target height, then the mace is snapped exactly there and held.
   */
  def controlLifted(part: SpritePart) = unitFuncToAction { () =>
    part.mob.setAffectedByGravity(false)
    val target = root.position.add(0, 1/16.0)
    val targetZ = root.z + 2.5
    var break = false

    while (!break) {
      val delta = target.subtract(part.position)
      val deltaZ = targetZ - part.z
      if (delta.magnitude > 0.125 || deltaZ > 0.125) {
        part.position = part.position.add(delta.multiply(0.3))
        part.z = part.z + deltaZ * 0.3
      } else {
        break = true
      }
      Action.suspend
    }

    part.position = target
    part.z = targetZ
    while (true) {
      Action.suspend
    }
  }

  /**
   * Gravity and a velocity of 0.5 aimed at the player are set when the controller is created,
   * before the returned action runs. The action only watches for the mace to come down to z 0.01
   * or below and then marks it "held".
   */
  def controlThrown(part: SpritePart) = {
    part.mob.setAffectedByGravity(true)
    val vel = getPlayerMob().getPosition()
                .subtract(part.position)
                .unit
                .multiply(0.5)
    part.mob.setPhysics(
      part.mob.getPhysics.setVelocity(vel)
          .setFriction(0.1)
          .setBounciness(0.8))

    unitCodeToAction {
      while (true) {
        Action.suspend
        if (part.z <= 0.01)
          part.state = "held"
      }
    }
  }

  /**
   * Each round the body creeps to within 0.25 of the mace, grabs it, lifts it, steps north, waits
   * a second and throws. A round ends on the first hurt or after 3000 ms, and the phase ends after
   * the first round in which the body was hurt.
   */
  def Phase2: Action = {
    val hit = new Slot(false)

    ParallelUntilSuccess(
      new Failer(ControlPart("tether", controlTetherless)),
      new RepeatUntilFailure(
        new Sequence(
          SetState("body" -> "creeping"),
          ParallelUntilSuccess(
            new Failer(ControlPart("mace", controlNull)),
            new Sequence(
              new RepeatUntilFailure(
                new Sequence(
                  Step(RSlot {
                    val mace = parts("mace")
                    mace.position.subtract(root.position).unit
                  }),
                  boolFuncToAction2 { () =>
                    val mace = parts("mace")
                    mace.position.distanceTo(root.position) > 0.25
                  })),
              SetState("body" -> "grabbing", "mace" -> "grabbed"),
              WaitForAnimation("body"),
              SetState("body" -> "lifting", "mace" -> "lifted"))),
          ParallelUntilSuccess(
            new Failer(ControlPart("mace", controlLifted)),
            new Sequence(
              WaitForAnimation("body"),
              new Succeeder(StepDir(RSlot(Direction.N))),
              Sleep(1000),
              SetState("body" -> "throwing", "mace" -> "thrown"))),
          EnableCompassion(true),
          ParallelUntilSuccess(
            new Sequence(
              ReceivedMessage { case _: HurtMessage => hit := true },
              EnableCompassion(false),
              PlaySound("hurt_enemy"),
              SetState("body" -> "hurt"),
              unitFuncToAction2 { () =>
                val body = parts("body")
                body.mob.setDamaged()
              }
            ),
            new Failer(ControlPart("mace", controlThrown)),
            Sleep(3000)),
          boolFuncToAction2 { () => !hit.get })))
  }

  /**
   * The tether controller is wrapped in a Failer so the tree finishes only when the boss sequence
   * does, and the Succeeder makes that finish count as success.
   */
  override def behaviorTree: Parallel = ParallelUntilSuccess(
    new Failer(ControlPart("tether", controlTether)),
    new Succeeder(
      new Sequence(
        BossIntro,
        Phase1,
        Phase2,
        SetState("body" -> "hurt", "mace" -> "held"),
        BossDeath)))
}
