package scripts.boss
import net.bytten.inceptus.scripting.behavior._
import net.bytten.gameutil.Vec2D
import java.util.Random
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.PhysicsComponent
import scala.collection.JavaConversions._

class Chairman extends BossScript("/sprites/boss/chairman/chairman.parts.json") {

	lazy val chairmanD = dialogue("/dialogue/chairman.json")

	lazy val lennaD = dialogue("/dialogue/lenna.json")
	
	lazy val paigeD = dialogue("/dialogue/paige.json")
	
	lazy val shadowD = dialogue("/dialogue/shadowlenna.json")

	countsTowardsMurders = false
	spareAchievement = "spare_chairman"

	val columns = List(8.0, 10.0, 12.0)

	val hits = new Slot(0)
	
	var removePits = false
	var removePitsTime = 0
  override val backgroundTileProp =
    TileProp((pos, t) => sidePits(pos, t))

	override def level = 8

	override def initNPC() {
		super.initNPC()
		npc.setZ(0.0)
		npc.setAffectedByGravity(true)
		updateParts()
	}
	
	def DashTo(x0: RSlot[Option[Double]],
	           y0: RSlot[Option[Double]]): Action = {

		val speed = 0.375
		val target = new Slot(Vec2D.ZERO)
		val dashAnim = new Slot("dashLeft")

		Sequence(
      {
        // a missing coordinate keeps the current one
        target := new Vec2D(x0.get.getOrElse(position.x),
                            y0.get.getOrElse(position.y))
      },
      Succeeder(Sequence(        
        { position.distanceTo(target.get) >= speed },
        PlaySound("sweep"))
      ),
			{
				// When the target x equals the current x, the dash faces left.
				dashAnim := (if (target.x <= position.x) "dashLeft"
				             else "dashRight")
			},
			SetStateDynamic("body" -> dashAnim),
			RepeatUntilFailure(
        Sequence(
          { position.distanceTo(target.get) >= speed },
          {
            // Each tick moves a fixed 0.375 toward the target and stops once closer than that; the
            // final snap to the target then lands exactly, so the boss never overshoots.
            val unit = target.get.subtract(position).unit
            position = position.add(unit.multiply(speed))
          })),
			{ position = target.get },
			SetState("body" -> "idle",
			         "cash" -> "hidden")
		)
	}

	def PunchAway(): Action = {

		val player = new Slot[Mob](null)

		Sequence(
			{ parts("body").state != "hurt" && parts("body").state != "vulnerable" },
			{ player := getPlayerMob() },
			{ player.getY <= 3.25 },
			DashTo(Some(player.getX), None),
			{ player.getY <= 4.0 },
			SetState("body" -> "punchAway"),
			WaitForAnimation("body"),
			{ player.getY <= 4.0 },
			{
				player.getActions.clear()
				player.setState(5)
				player.setZVelocity(player.getJumpVelocity)
				player.setPhysics(player.getPhysics.setVelocity(new Vec2D(0, 1)))
				// The player is placed 0.0625 below the boss, with a jump and a downward velocity
				// of (0, 1).
				player.setPosition(position.add(0, 0.0625))
			},
			DashTo(None, None),
			Sleep(1000),

			RepeatUntilSuccess({ player.getZ < 1.0 }),
			{
        // Runs only after the player's Z drops below 1.0, replacing the forced knockback velocity.
        player.setPhysics(new PhysicsComponent())
			}
		)
	}

	def Defend(a: Action): Action = Dynamic(PunchAway(), a)

	def SpawnBull(count: RSlot[Int], speed: RSlot[Double]): Action = {
		Sequence(
			{
				if (count.get == 1) {
					spawn(npcFactory(classOf[Bull], speed.get), Some(npc.getPosition.add(0, 2)))
					// keeps this branch in continuation-passing form
					cpsPass
				} else if (count.get == 2) {
					// This skips any column within 0.5 of the boss, so from x = 10 bulls spawn at
					// 8 and 12. If the boss stands between columns, all three spawn.
					for(x <- columns.filter(x => math.abs(x - position.x) > 0.5))
						spawn(npcFactory(classOf[Bull], speed.get), Some(new Vec2D(x, position.y + 2)))
				} else if (count.get == 3) {
					for(x <- columns)
						spawn(npcFactory(classOf[Bull], speed.get), Some(new Vec2D(x, position.y + 2)))
				}
			},
			PlaySound("bull_spawn"),
			SleepTicks(45))
	}

	def Bully(): Action = {
		// These lists are all indexed by hits, so hits must stay within 0 to 4 or the lookup
		// throws.
		val yCounts = List(5,10,15,20,10)
		val xCounts = List(1,1,2,2,3)
		val speeds = List(0.375, 0.625, 0.625, 0.375, 0.75)

		val r = new Random

    Sequence(
			SetState("body" -> "bullSummon"),
			SleepTicks(45),
			ParallelUntilSuccess(
				RepeatN(yCounts(hits), Sequence(
					DashTo(Some(RandUtil.uniformChoice(r, columns.filter(x => math.abs(x - position.x) > 0.5))), None),
					SetState("body" -> "bullSummon"),
					SpawnBull(xCounts(hits), speeds(hits)))),
				Failer(Sequence(
					SleepTicks(30),
					IsOverSidePits,
					{
						removePits = true
						removePitsTime = 0
					},
					PlaySound("bull_spawn")))),
			SetState("body" -> "idle",
			         "cash" -> "hidden"))
	}

}
