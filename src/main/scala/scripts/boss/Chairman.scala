/*
 * A boss fight in which the Chairman runs a scripted intro and then cycles through attack phases
 * until five hits land. The phases are a bull summon, a charge and a returnable money ball, and
 * most of them are paired with a punch-away response. The slot hits is the shared progress
 * counter: it picks the bull-phase difficulty, gates compassion and ends the fight. removePits and
 * removePitsTime link the actions to sidePits, the background tile function that grows pit columns
 * inward from both side walls and later makes them recede. Dialogue is split between a story-mode
 * intro and a compassion cutscene that spares the boss instead of killing it.
 */
package scripts.boss
import net.bytten.inceptus.scripting.behavior._
import net.bytten.gameutil.Vec2D
import java.util.Random
import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.PhysicsComponent
import scala.collection.JavaConversions._
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.item._
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.gameutil.Direction
import scala.util.continuations._
import scripts.misc._
import java.lang.Math
import net.bytten.gameutil._
import tileprops._

class Chairman extends BossScript("/sprites/boss/chairman/chairman.parts.json") {

	/**
	 * Each speaker's dialogue file is loaded lazily, on first use in the intro or the compassion
	 * cutscene.
	 */
	lazy val chairmanD = dialogue("/dialogue/chairman.json")

	lazy val lennaD = dialogue("/dialogue/lenna.json")
	
	lazy val paigeD = dialogue("/dialogue/paige.json")
	
	lazy val shadowD = dialogue("/dialogue/shadowlenna.json")

	countsTowardsMurders = false
	spareAchievement = "spare_chairman"

	/**
	 * The x positions the Chairman dashes between and where bulls appear.
	 */
	val columns = List(8.0, 10.0, 12.0)

	/**
	 * Counts HurtMessages taken while vulnerable. Bully uses it as an index into its 0..4 tables,
	 * compassion needs at least 4, and Fight stops once it reaches 5.
	 */
	val hits = new Slot(0)
	
	/**
	 * A one-shot request that sidePits consumes on its next call, recording that call's tick in
	 * removePitsTime.
	 */
	var removePits = false
	/**
	 * Zero means the pits are still growing; any other value is the tick from which they recede.
	 */
	var removePitsTime = 0
  override val backgroundTileProp =
    TileProp((pos, t) => sidePits(pos, t))

	override def level = 8

	/**
	 * Puts the Chairman on the ground at z 0 with gravity, then syncs the sprite parts to that
	 * position.
	 */
	override def initNPC() {
		super.initNPC()
		npc.setZ(0.0)
		npc.setAffectedByGravity(true)
		updateParts()
	}
	
	def DashTo(x0: RSlot[Option[Double]],
	           y0: RSlot[Option[Double]]): Action = {

		// The distance moved per tick. The loop stops once the remaining distance is under this
		// and snaps to the target. Example: a dash from x 8 to x 12 takes 10 steps to reach 11.75,
		// and the remaining 0.25 is covered by the snap.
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
				// An equal x counts as left, so a zero-length dash such as DashTo(None, None)
				// still sets dashLeft before returning to idle.
				dashAnim := (if (target.x <= position.x) "dashLeft"
				             else "dashRight")
			},
			SetStateDynamic("body" -> dashAnim),
			RepeatUntilFailure(
        Sequence(
          { position.distanceTo(target.get) >= speed },
          { () =>
            // The direction is recomputed every tick from the current position, so the path stays
            // straight even though the target is fixed.
            val unit = target.get.subtract(position).unit
            position = position.add(unit.multiply(speed))
          })),
			{ position = target.get },
			SetState("body" -> "idle",
			         "cash" -> "hidden")
		)
	}

	/**
	 * Only reacts when the body is neither hurt nor vulnerable and the player's y is at most 3.25.
	 * The player's y is checked again before and after the punch animation, so a player who moves
	 * away cancels the throw.
	 */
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
			{ () =>
				// Clears the player's queued actions so nothing overrides the launch, then sets a
				// jump velocity and a downward push from just below the Chairman.
				player.getActions.clear()
				player.setState(5)
				player.setZVelocity(player.getJumpVelocity)
				player.setPhysics(player.getPhysics.setVelocity(new Vec2D(0, 1)))
				player.setPosition(position.add(0, 0.0625))
			},
			DashTo(None, None),
			Sleep(1000),

			RepeatUntilSuccess({ player.getZ < 1.0 }),
			{
        player.setPhysics(new PhysicsComponent())
			}
		)
	}

	/**
	 * Pairs an attack with PunchAway as the two children of Dynamic, so each defended phase can
	 * answer a nearby player.
	 */
	def Defend(a: Action): Action = Dynamic(PunchAway(), a)

	def SpawnBull(count: RSlot[Int], speed: RSlot[Double]): Action = {
		Sequence(
			{ () =>
				// A count of 1 spawns a single bull 2 below the NPC. A count of 2 uses every
				// column more than 0.5 away: standing at x 10, that gives bulls at 8 and 12. A
				// count of 3 fills all three columns, and any other count spawns nothing but still
				// plays the sound and waits.
				if (count.get == 1) {
					spawn(npcFactory(classOf[Bull], speed.get), Some(npc.getPosition.add(0, 2)))
					()
				} else if (count.get == 2) {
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
		// The tables are indexed by hits. For example, with hits at 2 there are 15 rounds of 2
		// bulls at speed 0.625. Fight's hits < 5 check keeps the index within 0..4.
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
					{ () =>
						// Resetting the time together with the flag makes sidePits record a fresh
						// start tick, even if the pits were already receding.
						removePits = true
						removePitsTime = 0
					},
					PlaySound("bull_spawn")))),
			SetState("body" -> "idle",
			         "cash" -> "hidden"))
	}

  def CashmehamehaAttack(): Action = {
    // Filled in by FireCashmehameha: true only if the player destroyed the ball.
    val vuln = new Slot(false)
    // Charges up for five 500 ms steps while the ball sprite grows, then fires. The Chairman turns
    // vulnerable only after the ball is destroyed; otherwise the attack just returns to idle.
    new Sequence (
      SetState("body" -> "cashmehamehaSummon"),
      Sleep(500),
      SetState("cash" -> "size0"),
      Sleep(500),
      SetState("cash" -> "size1"),
      Sleep(500),
      SetState("cash" -> "size2"),
      Sleep(500),
      SetState("cash" -> "size3"),
      Sleep(500),
      SetState("cash" -> "hidden"),
      SetState("body" -> "cashmehamehaFire"),
      FireCashmehameha(vuln),
      new Succeeder(new Sequence(
        () => vuln.get,
        new Succeeder(new Sequence(
          () => hits >= 4,
          EnableCompassion(elementsObtained == NumDungeons &&
            (getPlayerData.getArchangelMurders == 0)))),
        SetState("body" -> "vulnerable"),
        new Dynamic(new Sequence(
          ReceivedMessage {
            case _: HurtMessage =>
              // Each hurt adds one to hits. The second branch of the Dynamic keeps looping while
              // hits is still zero, then waits 2000 ms.
              hits := hits + 1
          },
          EnableCompassion(false),
          SetState("body" -> "hurt"),
          Sleep(1000)),
          new Sequence(
            new RepeatUntilFailure(() => hits.get == 0),
            Sleep(2000))))),
      EnableCompassion(false),
      SetState("body" -> "idle", "cash" -> "hidden")
      )
  }

  // Fires the money ball, sends it back at the player each time it returns to the Chairman, waits
  // until it is gone and sets vuln to whether the player destroyed it.
  def FireCashmehameha(vuln: Slot[Boolean]): Action = unitFuncToAction { () =>
    // The state object is shared with the ball, and its returning and destroyedByPlayer flags are
    // read here each tick.
    val state = Cashmehameha.State(npc, 3, false, false)
    val ball = spawn(npcFactory(classOf[Cashmehameha], state), None)
    while (!ball.isGone) {
      // Clearing returning within one tile of the Chairman is what sends the ball back toward the
      // player.
      if (state.returning && ball.getPosition.distanceTo(position) <= 1) state.returning = false
      // Yields once per tick until the ball mob is gone.
      Action.suspend
    }
    vuln := state.destroyedByPlayer
  }

  // Charges straight at the player's position and retries unless the player is further down the
  // screen (positive y direction).
  def Charge(): Action = {
    val target    = new Slot[PlayerMob](null)
    val targetPos = new Slot(Vec2D.ZERO)
    val dir       = new Slot(Vec2D.ZERO)
    val speed     = new Slot(0.0)
    val step      = new Slot(Vec2D.ZERO)
    new Sequence(
        // aim at the player; the charge only goes ahead when the direction's y is positive
        (() => {
          target := getPlayerMob
          targetPos := getPlayerMob.getPosition

          dir := targetPos.subtract(position).unit
          dir.y > 0
        }),
      SetState("body" -> "chargeWindup"),
      Sleep(2000),
      PlaySound("whoosh"),
      SetState("body" -> "chargeAttack"),
      new Succeeder(ParallelUntilFailure(
        new Sequence(
          (() => {
            // Speed eases toward 1.0 by a fifth of the gap each tick: 0.2, then 0.36, then 0.488.
            speed := speed + (1.0 - speed)*0.2
            step := dir.multiply(speed)
          }),
          (() => {
            // Vertical motion fails once the next step would reach the bottom row, which ends the
            // parallel charge.
            if (position.y + step.y < getScene.getHeight-1) {
              position = position.add(0.0, step.y)
              true
            }
            else
              false
          })),
          (() => {
            // Horizontal motion is simply skipped near the side walls and always reports success,
            // so only the vertical branch can end the charge.
            if (position.x + step.x > 1 &&
              position.x + step.x < getScene.getWidth-1)
            {
              position = position.add(step.x, 0.0)
            }
            true
          })
        )
      ),
      DashTo(None, None)
    )
  }

  // Each phase is retried until it succeeds. For example, Charge repeats while the player is not
  // below. The loop ends when a full cycle leaves hits at 5 or more.
  def Fight(): Sequence =
    new Sequence(
      Sleep(500),
      DashTo(None, None),
      new RepeatUntilFailure(new Sequence(
        new RepeatUntilSuccess(Defend(Sleep(1000))),
        new RepeatUntilSuccess(Defend(Bully())),
        new RepeatUntilSuccess(Defend(Sleep(1000))),
        new RepeatUntilSuccess(Charge()),
        new RepeatUntilSuccess(Defend(CashmehamehaAttack())),
        () => hits < 5))
      )

  override def BossIntroDialogue: Action =
    () => if (isStoryMode) {
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_you")
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_insolentStartup")
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_liquidateYou")
      if (isPunMode) {
        lennaD.emoteSayRef("laughing",
          "story/palace:chairman/lenna_neverFlyPig")
        if (getPlayerMobs().size > 1)
          shadowD.emoteSayRef("laughing",
            "story/palace:chairman/shadow_boarMe")
        else
          // cpsPass gives each else branch a suspendable type that matches the dialogue calls, as
          // the continuations plugin requires.
          cpsPass()
        if (findMob("paige").isDefined)
          paigeD.emoteSayRef("shocked",
            "story/palace:chairman/paige_piggyBank")
        else
          cpsPass()
        lennaD.emoteSayRef("laughing",
          "story/palace:chairman/lenna_quitYourSwine")
      }
      else
        cpsPass()
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_tooBigToFail")
    }
    else
      Action.pass()

  // Freezes the player for the transform animation, title and dialogue. After unfreezing, the root
  // mob is set to state 3.
  override def BossIntro: Action = new Sequence(
    (() => {
      freezePlayer()
      stopPlayerAnimation()
    }),
    SetState("body" -> "transform"),
    WaitForAnimation("body"),
    SetMusic("chairman_boss_battle"),
    PreBossTitleSleep,
    BossTitle,
    BossIntroDialogue,
    (() => unfreezePlayer()),
    (() => root.mob.setState(3))
  )

  def compassionCutscene(): Unit @suspendable = {
    // Under a fade, the Chairman is moved to (10, 4.5), and every player is placed two rows above
    // the bottom at x 10, facing him.
    fadeOutBlocking(1000)
    this.position = new Vec2D(10,4.5)
    updateParts()
    for (pm <- getPlayerMobs) {
      pm.setPosition(new Vec2D(10,getScene.getHeight-2))
      pm.setDirectionFacing(this.position.subtract(
        pm.getPosition).nearestCardinalDirection)
    }
    fadeInBlocking(1000)
    // The first player mob acts out Lenna's part: it turns south, briefly holds a POWER3 item,
    // then turns back toward the Chairman.
    val lenna = getPlayerMob(0)
    parts("body").state = "vulnerable"
    parts("cash").state = "hidden"
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_bankruptcy")
    chairmanD.emoteSayRef("archangel", "story/palace:chairmanCompassion/chairman_cantDoThat")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_youreAlsoBankrupt")
    lennaD.emoteSayRef("laughing", "story/palace:chairmanCompassion/lenna_morallyBankrupt")
    chairmanD.emoteSayRef("archangel", "story/palace:chairmanCompassion/chairman_creditRating")
    lennaD.emoteSayRef("smug", "story/palace:chairmanCompassion/lenna_notGoingToMatter")
    sleep(500)
    lenna.setDirectionFacing(Direction.S)
    lenna.setState(2)
    sleep(500)
    playSound("pickup_power")
    lenna.setHolding(ItemRegistry.generate("POWER3"))
    sleep(1000)
    lenna.setHolding(null)
    lenna.setDirectionFacing(this.position.subtract(
      lenna.getPosition).nearestCardinalDirection)
    lenna.setState(0)
    sleep(500)
    lennaD.emoteSayRef("smug", "story/palace:chairmanCompassion/lenna_insolvent")
    // Starts the pit recession so the floor clears before the Chairman leaves.
    removePits = true
    parts("body").state = "reverseTransform"
    parts("body").mob.setDirectionFacing(Direction.S)
    sleep(1000)
    chairmanD.emoteSayRef("shocked", "story/palace:chairmanCompassion/chairman_speechless")
    lennaD.emoteSayRef("laughing", "story/palace:chairmanCompassion/lenna_bleedsCash")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_fineLine")
    lennaD.emoteSayRef("evilgrin", "story/palace:chairmanCompassion/lenna_bailYouOut")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_simplyCantPay")
    lennaD.emoteSayRef("thinking", "story/palace:chairmanCompassion/lenna_bleedMoney")
    chairmanD.emoteSayRef("crying", "story/palace:chairmanCompassion/chairman_nooooo")
    // Three branches run under select. Only the first, the flight west, ever returns a value; the
    // others keep the parts in sync and drop money.
    select(
      // drop the power-up and flee west
      () => {
        val power2 = ItemRegistry.generate("POWER2")
        val pickup = new PickupMob(getScene.makeMobId, power2)
        pickup.setPosition(this.position)
        getScene(Kind.QUEST).addMob(pickup)
        getScene.getMob(pickup.id).setZ(npc.getZ + 0.5)

        npc.setDirectionFacing(Direction.W)
        moveNPC(Direction.W, this.position.x - 1)
        // The Chairman is made ethereal before jumping and moving on west.
        npc.setPhysicalness(NPCMob.Physicalness.ETHEREAL)
        npc.jump()
        moveNPC(Direction.W, 3)
        Some(true)
      },
      () => {
        updateParts()
        None
      },
      // drop money while the chairman is still in the room
      () => {
        sleep(500)
        // A MONEY100 pickup is dropped every 500 ms while the Chairman's x is still above 0.
        if (this.position.x > 0) {
          val money = new PickupMob(getScene.makeMobId,
            ItemRegistry.generate("MONEY100"))
          money.setPosition(this.position)
          getScene(Kind.QUEST).addMob(money)
          getScene.getMob(money.id).setZ(npc.getZ + 0.5)
        }
        None
      }
    )
    cpsPass()
  }

  override def CompassionSequence: Action = boolFuncToAction { () =>
    // The cutscene runs with the player frozen. Afterwards the quest flag is set, the power1 quest
    // is completed and the pit tile prop is turned off. Every part except the root is killed, and
    // every other EVIL mob is removed.
    withPlayerFrozen {
      playSound("pickup_power")
      getScene.setScreenEffect(null)
      stopPlayerAnimation()
      compassionCutscene()
      setQuestFlag("chairmanSpared", true)
      getQuest("power1").complete()
      enableBackgroundTileProp = false
      updateParts()
      root.mob.setCompassioned(true)
      for (part <- parts.values; if part != root) part.kill()
      for (mob <- getScene.getMobs
        if mob != root.mob && mob.getAlignment == Mob.Alignment.EVIL)
          getScene.removeMob(mob)
    }
    true
  }

  override def SpawnLoot: Action = boolFuncToAction2 {
    // The loot appears at the body part's position.
    val loot = new PickupMob(getScene.makeMobId, ItemRegistry.generate("ULTIMA_SWORD"))
    loot.setPosition(parts("body").position)
    getScene.addMob(loot)
    true
  }

  // Pit columns along both side walls grow inwards over time; once
  // removePits is set they recede again from that moment on.
  def sidePits(pos: Vec2I, t0: Int): Option[TileIndex] = {
    var t = t0
    // The first call after a removal request records the current tick as the start of the
    // recession.
    if (removePits) {
      removePitsTime = t
      removePits = false
    }
    if (removePitsTime != 0) {
      // Reflects time around the start of the recession. Pit width is min(7, t/4), so it is 7 at
      // the start, 6 after four ticks and 0 after 28 ticks.
      t = 28-(t-removePitsTime)
    }
    // Border tiles are never pits. For example, at t 12 the width is 3, so columns 1 and 2 become
    // pits, plus the matching columns on the right.
    if (pos.x > 0 && pos.x < getScene.getWidth-1 &&
      pos.y > 0 && pos.y < getScene.getHeight-1 &&
      (pos.x < Math.min(7,t/4) ||
        pos.x > getScene.getWidth-1-Math.min(7,t/4))) {

      Some(toTileIndex(30))
    } else {
      None
    }
  }

  def IsOverSidePits: Action = boolFuncToAction2 {
    // Checks against the full seven-column pit zone whatever the pits' current width, and the row
    // test starts at y 2.
    val pos = root.mob.getTilePos
    (pos.x < 7 || pos.x > getScene.getWidth-1-7) &&
    pos.y > 1 && pos.y < getScene.getHeight-1
  }

  override def behaviorTree() = {
    // Pits start growing only after the intro. After the Fight they recede before the death
    // sequence, and Succeeder reports success for the whole tree.
    new Succeeder(new Sequence(
      BossIntro,
      NonBlockingEarthquake(Direction.E, 500),
      { enableBackgroundTileProp = true },
      new Sequence(
        Fight,
        { removePits = true },
        SetState("body" -> "hurt"),
        BossDeath
      )
    ))
  }

}
