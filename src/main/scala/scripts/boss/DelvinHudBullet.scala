/*
 * Scripts one bullet of Delvin's HUD attack: it orbits Delvin, then flies at the player when told.
 * Polar position helpers turn radius and angle around Delvin into the NPC's position. The behavior
 * tree sets the bullet's look, then spins it until an Attack message arrives, then flies it until
 * it leaves the scene, and kills it. A "kill" message ends it at any point.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedNPCScript
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.util.Key

import scala.util.continuations._

object DelvinHudBullet {
  case object Attack
}

class DelvinHudBullet extends AdvancedNPCScript(Some("/sprites/boss/delvin/hudbullet.parts.json")) {
  lazy val delvin = findMob("delvin").get.asInstanceOf[NPCMob]
  /**
   * Delvin is found on first use, and his position is read at that moment; that fixed point is the
   * centre of the orbit.
   */
  lazy val center = delvin.getPosition
  
  override def initNPC() {
    super.initNPC()
    npc.setTags(Array("hudbullet"))
    npc.setOnSceneLoad(null)
  }
  
  val speed = 0.375 // distance moved per step while attacking
  
  def i = arg[Int](0) // which bullet we are
  def numBullets = arg[Int](1)  // how many bullets there are
  
  // Our animation state is which type of bullet we appear as
  def state = arg[String](2) match {
    case "button" => "button" + i // button bullets append our index
    case x => x
  }
  
  val AxisX = new Vec2D(1.0, 0.0)
  def pos = npc.getPosition
  def disp = pos.subtract(center)
  def r = disp.magnitude
  def theta = AxisX.angleTo(disp)
  // for putting pos/r/theta in terms of disp
  def pos_=(v: Vec2D) = npc.setPosition(v)
  def disp_=(v: Vec2D) = pos = center.add(v)
  /**
   * Setting r keeps the current angle, and setting theta keeps the current radius; both write
   * through disp to the NPC position.
   */
  def r_=(d: Double) = disp = AxisX.rotate(theta).multiply(d)
  def theta_=(d: Double) = disp = AxisX.rotate(d).multiply(r)
  
  def Spin = unitFuncToAction { () =>
    val growDuration = 1000
    val maxRadius = 3.0
    val lerp = 0.1
    // Each frame moves 10% of the way to a spiral target, for example with 4 bullets, i=1 and
    // t=250 the target is radius 0.75 at angle π/2+π/8.
    forMillisArg(growDuration) { t: Long =>
      val progress = t*1.0/growDuration
      val targetR = progress*maxRadius
      val targetTheta = (i*math.Pi*2/numBullets +
        math.Pi/8 * math.sin((t*1.0/growDuration)*math.Pi*2))
      val targetDisp = AxisX.rotate(targetTheta).multiply(targetR)
      disp = disp.add(targetDisp.subtract(disp).multiply(lerp))
    }
    
    val start = now
    var lastT = start
    while (true) {
      val t = now - start
      val dt = t - lastT
      lastT = t
      // The spin rate swings between 0 and 2π rad/s over time, so bullets speed up and slow down
      // together.
      val angSpeed = math.abs(math.sin(t/1e3)) * math.Pi*2 // radians/sec
      theta += (dt*angSpeed)/1e3
      nextFrame
    }
  }
  
  def Attack = unitFuncToAction { () =>
    // The flight starts pointing straight out from Delvin, and the target is the player's position
    // at this moment.
    var dir = AxisX.rotate(theta)
    val target = getPlayerMob.getPosition
    // steer towards where the player was, then keep flying straight
    forMillis(500) {
      val toTarget = target.subtract(pos).unit
      val angleDiff = dir.angleTo(toTarget)
      // Turning by a tenth of the angle gap each step curves the path smoothly.
      dir = dir.rotate(angleDiff * 0.1)
      
      pos = pos.add(dir.multiply(speed))
    }
    while (true) {
      pos = pos.add(dir.multiply(speed))
      nextFrame
    }
  }
  
  def behaviorTree = new Sequence(
    SetState("body" -> state),
    unitFuncToAction2 { () =>
      if (state startsWith "button") {
        val body = parts("body").mob
        // Button bullets 0, 1 and 2 show what is bound to X, Y and B.
        val k = List(Key.ACTION_X, Key.ACTION_Y, Key.ACTION_B)(i)
        body.setHoldingOffset(new Vec2D(0.0, 0.0))
        body.setHolding(getInventory.getBinding(k))
      }
    },
    new Dynamic(
      ReceivedMessage {
        case "kill" =>
      },
      new Sequence(
        ParallelUntilSuccess(
          ReceivedMessage {
            case DelvinHudBullet.Attack =>
          },
          new Failer(Spin)
        ),
        ParallelUntilSuccess(
          IsOutsideScene(RSlot(2.0)),
          new Failer(Attack)
        )
      )
    ),
    Kill
  )
}
