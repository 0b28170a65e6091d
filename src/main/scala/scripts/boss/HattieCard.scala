/*
 * Moves one card around the mob found as "hatasiah" on an ellipse, then sends it flying toward the
 * player. The behavior tree runs a sprite-frame updater alongside a staged sequence. First the
 * card spreads out for one second, then spins faster and faster for three seconds. Next it turns
 * the ring so the player's slot points at the player for three seconds, then flies outward until
 * it touches the player. The stages share the captured angle, lastTime and playerCardNum vars. At
 * the end a bomb card explodes and any other card is killed.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.logic.mob.PlayerMobLogic
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.scripting.behavior._

class HattieCard extends AdvancedNPCScript(
  Some("/sprites/boss/hatasiah/card.parts.json")) {

  /**
   * Each cardNum offsets the card's start by 45 degrees, so card 3 starts at 3π/4.
   */
  val cardAngleSpacing = scala.math.Pi / 4

  def cardNum = arg[Int](0)
  def kind = arg[String](1)

  def hattie: Mob = findMob("hatasiah").get
  def centerPos = hattie.getPosition

  val radiusX = 2.0
  val radiusY = 1.5

  val maxFrequency = 10.0

  val angleLerp = 0.1
  val lerp = 0.05
  val flyOutSpeed = 0.4

  override def initNPC() {
    super.initNPC()
    npc.setTags(Array("card"))
  }

  def angleDiff(a: Double, b: Double): Double = {
    // For a=6.2 and b=0.1, d is 6.1, which is farther than 6.1−2π≈−0.18, so −0.18 is returned: the
    // shortest signed turn from b to a.
    val d = (a - b + 2*math.Pi) % (2*math.Pi)
    if (math.abs(d + 2*math.Pi) < math.abs(d))
      d + 2*math.Pi
    else if (math.abs(d - 2*math.Pi) < math.abs(d))
      d - 2*math.Pi
    else d
  }

  override def behaviorTree = {

    // These timers are captured when the tree is built, and every stage measures from them.
    val startTime = now
    var lastTime = startTime
    def totalElapsed = now - startTime

    var angle = cardNum * cardAngleSpacing
    var playerCardNum = 0

    new Sequence(

      SetState("body" -> kind),

      new Dynamic(
        () => !findMob("hatasiah").isDefined,
        ParallelUntilSuccess(

          new Failer(() => {
            var fixedAngle = (angle % (2*math.Pi)) + 2*math.Pi
            // Maps the angle to one of four facing frames, then swaps frames 0 and 2. For example,
            // π/2 gives round(10)%4=2, which becomes frame 0.
            var frame = math.round((fixedAngle * 4 / math.Pi).floatValue) % 4
            if (frame == 2) frame = 0 else if (frame == 0) frame = 2
            parts("body").sprite.setFixedFrame(frame)
          }),

          new Succeeder(new Sequence(

          RepeatMillis(RSlot(() => 1000), () => {
            lastTime = now
            // Grows the orbit from zero to full size over the first 200 ms, so at 100 ms the card
            // sits at half radius.
            val scalar = math.min(1, totalElapsed / 200.0)
            val targetUnit = new Vec2D(math.cos(angle), -math.sin(angle))
            val target = new Vec2D(
              targetUnit.x*radiusX*scalar,
              targetUnit.y*radiusY*scalar
            ).add(hattie.getPosition)
            position = target
          }),

          SetState("body" -> "default"),

          ParallelUntilSuccess(

            RepeatMillis(RSlot(() => 3000), () => {
              val elapsed = now - lastTime
              // Advancing lastTime makes each tick add only its own step to the angle.
              lastTime += elapsed
              // The spin rate rises with total time and caps at 10 rad/s once 3000 ms have passed.
              // Because spinning starts at about 1000 ms, it begins near 3.3 rad/s.
              val frequency = math.min(maxFrequency, totalElapsed / 3000.0 * maxFrequency)
              angle += elapsed/1000.0 * frequency
              val targetUnit = new Vec2D(math.cos(angle), -math.sin(angle))
              val target = new Vec2D(
                targetUnit.x*radiusX,
                targetUnit.y*radiusY
              ).add(hattie.getPosition)
              position = target
            })

          ),

          () => {
            // Wraps the accumulated angle into one turn while keeping this card's own offset.
            val baseAngle = (angle - cardNum*cardAngleSpacing)%(2*math.Pi)
            angle = baseAngle + cardNum*cardAngleSpacing

            // Find what card we should be
            val playerDisp = getPlayerMob.getPosition.subtract(hattie.getPosition)
            val playerAngle = math.atan2(-playerDisp.y/radiusY,playerDisp.x/radiusX) + 2*math.Pi
            var fixedAngle = (playerAngle % (2*math.Pi)) + 2*math.Pi
            // Sorts the player's ellipse-scaled direction into one of eight 45° slots. A player
            // directly to the right gives 2π·4/π=8, and 8%8 is slot 0.
            playerCardNum = math.round((fixedAngle * 4 / math.Pi).floatValue) % 8
          },

          RepeatMillis(RSlot(() => 3000), () => {
            val playerDisp = getPlayerMob.getPosition.subtract(hattie.getPosition)
            val targetBaseAngle = math.atan2(-playerDisp.y/radiusY,playerDisp.x/radiusX) + 2*math.Pi
            // The ring's base is the angle of the player's slot. Each tick it moves 10% of the
            // shortest turn toward the player, and the other cards keep their spacing.
            val baseAngle = angle - (cardNum - playerCardNum)*cardAngleSpacing
            angle = baseAngle + angleDiff(targetBaseAngle,baseAngle)*angleLerp +
              (cardNum - playerCardNum)*cardAngleSpacing
            val targetUnit = new Vec2D(math.cos(angle), -math.sin(angle))
            val target = new Vec2D(
              targetUnit.x*radiusX,
              targetUnit.y*radiusY
            ).add(hattie.getPosition)
            position = target
          }),

          PlaySound(RSlot(() => "whoosh")),
          SetState("body" -> kind),

          new Dynamic(
            () => {
              // Touching the player means coming within 0.5 units. Only a heart card heals the
              // player, by 1.0.
              if (position.distanceTo(getPlayerMob.getPosition) < 0.5) {
                if (kind == "heart") {
                  val pm = getPlayerMob
                  pm.logicCache.asInstanceOf[PlayerMobLogic].heal(
                    getWorld,getScene,pm,1.0)
                }
                true
              }
              else false
            },
            new RepeatUntilFailure(() => {
              // Steps outward along the ellipse direction at the current angle, normalized to 0.4
              // units per step.
              val move = new Vec2D(radiusX*math.cos(angle),
                -radiusY*math.sin(angle)).unit()
                .multiply(flyOutSpeed)
              stepMobBy(root.mob, move)
            })
          )

          )))),

      PlaySound(RSlot(() => "death_arrow")),

      new Selector(
        new Sequence(
          () => kind == "bomb",
          Explode()
        ),
        Kill()
      )
    )
  }
}
