/*
 * Scripts a multi-phase winged boss fight as a behavior tree, along with its fireball helper and a
 * scene-load hook that sends the boss a reposition message. behaviorTree runs three branches at
 * once: a one-time setup, an endless background-scroll driver, and the main sequence of intro,
 * Phase1 to Phase5 with the transition steps between them, room reset and death. Each phase races
 * TakeHits against a repeating attack loop, so crossing that phase's threshold on the shared hits
 * counter ends it. Movement snaps between four preferred anchors, and attacks spawn helper NPCs
 * that clearSpawns later dismisses by message. The phase field drives tilePropController, so
 * updateTileProps must run after each phase change.
 */
package scripts.boss
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.item.ItemRegistry
import java.util
import net.bytten.gameutil.{RandUtil, Vec2D}
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.Mob.Alignment
import scripts.story.misc.{FakeCartridge, FakePower}
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import java.util.{List => JList}
import scala.collection.JavaConversions._
import scala.util.continuations._
import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.{NPCMob, PetPhoenixMob, PhysicsComponent}
import platform.PlatformAPI
import java.awt.image.BufferedImage
import net.bytten.gameutil.Vec2I
import net.bytten.inceptus.frontend.view.ViewDrawer
import net.bytten.inceptus.frontend.world.AtlasDrawer
import net.bytten.inceptus.model.GameMap
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.model.screeneffect.BackgroundEffect
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting._
import scripts.misc.tileprops._

class Delvin extends BossScript("/sprites/boss/delvin/delvin.parts.json") {

  countsTowardsMurders = false
  spareAchievement = "spare_delvin"

  /**
   * The four dash anchors, in order top, right, bottom, left (clockwise with y growing downward);
   * nextPosition steps through them by index, and DashToTop always uses index 0.
   */
  val preferredPositions = List(
    new Vec2D(10, 3),
    new Vec2D(17, 5.5),
    new Vec2D(10, 8.5),
    new Vec2D(3, 5.5))
  /**
   * Distance moved per DashTo step; dashSpeed doubles the normal pace and spinDashSpeed is the
   * per-frame speed of the spin dash toward the player.
   */
  val regularSpeed = 0.25
  val dashSpeed = 0.5
  val spinDashSpeed = 0.5625
  /**
   * These are cumulative thresholds on the one hits counter, not per-phase counts: Phase1 ends at
   * 25, Phase2 after 25 more, Phase3 after only 3 more (53), Phase4 after 22 more and Phase5 after
   * 25 more (100).
   */
  val phase1Hits = 25
  val phase2Hits = 50
  val phase3Hits = 53
  val phase4Hits = 75
  val phase5Hits = 100

  /**
   * Only TakeHits increments this, and it is never reset between phases; FakeTakeHits in the phase
   * 5 transition leaves it untouched.
   */
  val hits = new Slot(0)
  /**
   * Set to true in StartPhase5; from then on every Selector(IsFullyGlitched, ...) skips the normal
   * body state, and afterimages use their glitched states.
   */
  val fullyGlitched = new Slot(false)
  /**
   * Holds only the fireballs from the latest spawnFireballs, so crushFireballs messages just that
   * batch.
   */
  val fireballs = new Slot[List[NPCMob]](Nil)

  lazy val delvinD = dialogue("/dialogue/delvin.json")
  lazy val lennaD  = dialogue("/dialogue/lenna.json")
  lazy val paigeD  = dialogue("/dialogue/paige.json")
  lazy val shadowD = dialogue("/dialogue/shadowlenna.json")

  /**
   * Read by tilePropController: only 2 and 3 change background tiles, and StartPhase2 and
   * StartPhase3 set it.
   */
  var phase = 1

  override def level = 9
  /**
   * Puts the boss on the ground (z 0) under gravity, then syncs its parts to that state.
   */
  override def initNPC(): Unit = {
    super.initNPC()
    npc.setZ(0)
    npc.setAffectedByGravity(true)
    updateParts()
  }

  // Background tiles are driven by tilePropController
  override val backgroundTileProp = new TileProp(tilePropController)

  /**
   * In story mode this waits two seconds, then picks lines by whether an element has been obtained
   * from every dungeon; outside story mode it does nothing.
   */
  def EarlyIntroDialogue: Action = unitFuncToAction { () =>
    if (isStoryMode) {
      sleep(2000)
      if (elementsObtained < NumDungeons) {
        delvinD.emoteSayRef("default", "story/palace:delvinA/delvin_hereAlready")
      }
      else {
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_mistake")
        lennaD.emoteSayRef("angry", "story/palace:delvinBC/lenna_ofCourse")
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_onlyOneWay")
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_motherOf")
      }
    }
    else Action.pass
  }

  /**
   * With every element obtained, this runs a longer scene: optional companion lines, the lead
   * player raising a power, the powers orbiting into a cartridge, and the cartridge flying off
   * toward the boss before it is removed.
   */
  override def BossIntroDialogue: Action =
    () => if (isStoryMode) {
      if (elementsObtained < NumDungeons) {
        delvinD.emoteSayRef("archangel", "story/palace:delvinA/delvin_notAfraid")
      }
      else {
        val lenna = getPlayerMob(0)
        delvinD.emoteSayRef("archangel", "story/palace:delvinBC/delvin_meantToBe")
        if (getPlayerData.getArchangelMurders==0) {
          // Tracks whether any companion has spoken, so the shared "wait" line plays once and
          // Lenna's reply plays only if someone spoke.
          var saidAny = false
          // The shadow's lines play only when more than one player mob is in the scene.
          if (getPlayerMobs.size > 1) {
            shadowD.emoteSayRef("shocked", "story/palace:delvinBC/companion_wait")
            shadowD.emoteSayRef("default", "story/palace:delvinBC/shadow_knowsEvil")
            shadowD.emoteSayRef("smiling", "story/palace:delvinBC/shadow_notEvil")
            shadowD.emoteSayRef("laughing", "story/palace:delvinBC/shadow_shade")
            saidAny = true
          } else cpsPass
          if (findMob("paige").isDefined) {
            if (saidAny)
              cpsPass
            else
              paigeD.emoteSayRef("shocked", "story/palace:delvinBC/companion_wait")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_asAnArchangel")
            paigeD.emoteSayRef("smiling", "story/palace:delvinBC/paige_asAHuman")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_notEvil")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_involved")
            paigeD.emoteSayRef("crying", "story/palace:delvinBC/paige_compassionate")
            saidAny = true
          } else cpsPass
          if (saidAny)
            lennaD.emoteSayRef("blushing", "story/palace:delvinBC/lenna_speechless")
          else cpsPass
        } else cpsPass
        sleep(500)
        lenna.setDirectionFacing(Direction.S)
        lenna.setState(2)
        sleep(1000)
        playSound("pickup_power")
        lenna.setHolding(ItemRegistry.generate("POWER3"))
        if (getPlayerData.getDeaths > 0) {
          lennaD.emoteSayRef("sad", "story/palace:delvinBC/lenna_diedManyTimes")
          lennaD.emoteSayRef("concerned", "story/palace:delvinBC/lenna_asItWas")
        }
        else {
          lennaD.emoteSayRef("concerned", "story/palace:delvinBC/lenna_comeBackAgain")
        }
        lennaD.emoteSayRef("default", "story/palace:delvinBC/lenna_persistentTaint")
        lenna.setHolding(null)
        
        // spawnCartridge suspends through its whole orbit animation and returns the FakeCartridge
        // mob it placed.
        val cartridge = spawnCartridge()
        lennaD.emoteSayRef("default", "story/palace:delvinBC/lenna_blowTheDust")
        delvinD.emoteSayRef("archangel", "story/palace:delvinBC/delvin_shutUpAndDie")
        
        // Turns the lead player to face the boss along the nearest cardinal direction before the
        // cartridge starts moving.
        lenna.setDirectionFacing(position.subtract(
                lenna.getPosition).nearestCardinalDirection)
        lenna.setState(0)
        // Accelerates the cartridge along negative y and waits frame by frame until its y velocity
        // reaches -0.15.
        cartridge.setPhysics(cartridge.getPhysics.setAcceleration(new Vec2D(0,-0.15)))
        while (cartridge.getPhysics.velocity.y > -0.15)
          nextFrame
        
        // Replace cartridge with a FakePower npc at the same place and motion
        val phys = cartridge.getPhysics
        val pos = cartridge.getPosition
        getScene.removeMob(cartridge.id)
        // The swap keeps the cartridge's position and physics, so the motion carries on seamlessly
        // into the FakePower (index 4).
        val fakePower = startNPC(classOf[FakePower], 4)
        fakePower.setPosition(pos)
        fakePower.setPhysics(phys)
        // The FakePower is removed once its y is no longer greater than the boss's y, meaning it
        // has reached the boss's height.
        while (fakePower.getY > position.y)
          nextFrame
        getScene.removeMob(fakePower.id)
      }
    }
    else Action.pass

  /**
   * Spawns one FakePower per power index and spins them around a point 0.8 above the player while
   * the radius grows, the center rises and the spin speeds up. It then swaps them for a single
   * FakeCartridge at the point where they meet and returns that cartridge.
   */
  def spawnCartridge(): Mob @cps[Unit] = {
    val powers = (0 until NumPowers) map {i => startNPC(classOf[FakePower], i)}
    playSound("power_voop")
    val maxRadius = 4d
    // Even angular spacing; with four powers, for example, they sit pi/2 apart on the circle.
    val angSep = 2*Math.PI / powers.size
    var radius = 0d
    var center = getPlayerMob.getPosition.add(0.0, -0.8)
    var angVel = 2*Math.PI

    // The powers orbit the player until the radius animation has finished
    select(
      () => {
        // Over the first second the radius grows linearly from 0 to 4 (at i = 500 it is 2), while
        // the angular speed rises from 2pi to 3pi.
        forMillisArg(1000L) { i =>
          radius = i * maxRadius / 1000
          angVel = 2*Math.PI + Math.PI * (i / 1000d)
        }
        playSound("power_voop2")
        getScene.setScreenEffect(new TileGapsEffect(getScene,
          1000,1000,250,4.0,0.75))
        // Over the second second the center moves dt/500 per millisecond toward negative y (about
        // 2 units in total), and the angular speed gains another pi.
        forMillisDt(1000L) { dt =>
          center = center.add(0.0, -dt / 500d)
          angVel += Math.PI * (dt / 1000d)
        }
        playSound("power_voop3")
        // Over the last second the radius shrinks from 4 back to 0, so every power converges on
        // the center.
        forMillisArg(1000L) { i => radius = (1000L - i) * maxRadius / 1000 }
        // Some(true) ends the select; the orbit closure only ever returns None, so this timeline
        // alone decides when the animation stops.
        Some(true)
      },
      () => {
        doWithTimeWhile { t =>
          val tf = t / 1000d
          for (i <- 0 until NumPowers) {
            val p = powers(i)
            // Each power's angle is the shared spin angVel*tf plus its fixed slot offset; sin is
            // used for x and cos for y.
            val a = angVel*tf + angSep*i
            p.setPosition(center.add(
              radius*Math.sin(a),
              radius*Math.cos(a)))
          }
          None
        }
        None
      }
    )
    playSound("powerfreed")
    // The radius ends at 0, so every power sits on the center, and the first power's position
    // stands for all of them.
    val pos = powers(0).getPosition
    powers foreach { p => getScene.removeMob(p) }
    val cartridge = startNPC(classOf[FakeCartridge])
    cartridge.setPosition(pos)
    cartridge
  }

  /**
   * The player stays frozen from before the early dialogue until after the intro dialogue; the
   * transform animation must finish before the music and title.
   */
  override def BossIntro: Action = Sequence(
    { enableBackgroundTileProp = true },
    unitFuncToAction2 { freezePlayer(); stopPlayerAnimation() },
    EarlyIntroDialogue,
    SetState("body" -> "transform"),
    WaitForAnimation("body"),
    SetMusic("delvin_battle"),
    PreBossTitleSleep,
    BossTitle,
    BossIntroDialogue,
    { unfreezePlayer() }
  )

  /**
   * Used as the first child of a Selector: when glitched it succeeds and the normal SetState
   * beside it is skipped, so the glitched body state stays.
   */
  def IsFullyGlitched: Action = boolFuncToAction2(fullyGlitched.get)

  /**
   * Only afterimages still in "default" snap to the boss's current spot, so afterimages already
   * showing keep their trail positions.
   */
  def createAfterImages() {
    for (i <- 0 until 4) {
      val part = parts("after"+i)
      if (part.state == "default")
        part.position = position
      part.state = if (fullyGlitched) "glitchedActive" else "active"
    }
  }
  def CreateAfterImages: Action = unitFuncToAction2(createAfterImages())

  /**
   * Only visible afterimages change: immediately sends them straight to "default", otherwise they
   * play the matching hiding animation.
   */
  def destroyAfterImages(immediately: Boolean) {
    for (i <- 0 until 4) {
      val p = parts("after"+i)
      if (p.state == "active" || p.state == "glitchedActive")
        p.state = if (immediately) "default"
                  else if (fullyGlitched) "glitchedHiding" else "hiding"
    }
  }
  def DestroyAfterImages: Action = unitFuncToAction2(destroyAfterImages(false))

  /**
   * If the target is within one step, the boss just snaps to it. Otherwise it steps speed units
   * toward the target until less than one step remains, then snaps. For example, (10,3) to
   * (17,5.5) is about 7.43 away, so at 0.5 it takes 14 steps, leaves about 0.43, and then snaps.
   */
  def DashTo(target: RSlot[Vec2D], speed: RSlot[Double]): Action = Selector[Int](
    Sequence(
      boolFuncToAction2(position.distanceTo(target.get) < speed.get),
      { position = target.get }
    ),
    Sequence(
      Selector(IsFullyGlitched, SetState("body" -> "dash")),
      PlaySound("sweep"),
      CreateAfterImages,
      RepeatUntilFailure[Int](Sequence(
        boolFuncToAction2(position.distanceTo(target.get) >= speed.get),
        unitFuncToAction2 {
          // A unit direction scaled by speed gives a fixed step length whatever the distance.
          val unit = (target.get subtract position).unit
          position = position add (unit multiply speed.get)
        }
      )),
      { position = target.get },
      DestroyAfterImages,
      Selector(IsFullyGlitched, SetState("body" -> "idle"))
    )
  )

  /**
   * Index of the nearest anchor; since the test is <=, a tie goes to the later index.
   */
  def currentPreferredPosition(): Int = {
    var best = 0
    var bestDist = Double.MaxValue
    for (i <- 0 until preferredPositions.size) {
      val p = preferredPositions(i)
      if ((position distanceTo p) <= bestDist) {
        best = i
        bestDist = position distanceTo p
      }
    }
    best
  }
  def DashToTop(speed: RSlot[Double]): Action = {
    // Each dash builder owns its own target slot and fills it when the sequence runs, so the
    // anchor is chosen at dash time, not when the tree is built.
    val target = Slot(Vec2D.ZERO)
    Sequence[Int](
      { target := preferredPositions(0) },
      DashTo(target, speed)
    )
  }
  def DashToRandom(speed: RSlot[Double]): Action = {
    val target = Slot(Vec2D.ZERO)
    Sequence[Int](
      {
        // The choice may be the anchor the boss already occupies, in which case DashTo just snaps
        // in place.
        target := RandUtil.uniformChoice(
          new util.Random(),
          preferredPositions: JList[Vec2D]
        )
      },
      DashTo(target, speed)
    )
  }
  def DashToNearest(speed: RSlot[Double]): Action = {
    val target = Slot(Vec2D.ZERO)
    Sequence[Int](
      {
        target := preferredPositions(currentPreferredPosition())
      },
      DashTo(target, speed)
    )
  }
  /**
   * Neighbor of the nearest anchor; adding the size keeps the operand non-negative, so from index
   * 0 counter-clockwise gives (0 - 1 + 4) % 4 = 3, the left anchor.
   */
  def nextPosition(clockwise: Boolean) = {
    val dir = if (clockwise) 1 else -1
    preferredPositions(
      (currentPreferredPosition() + dir + preferredPositions.size)
        % preferredPositions.size)
  }
  def DashToNext(clockwise: RSlot[Boolean], speed: RSlot[Double]): Action = {
    val target = Slot(Vec2D.ZERO)
    Sequence[Int](
      {
        target := nextPosition(clockwise.get)
      },
      DashTo(target, speed)
    )
  }

  /**
   * A spot is safe when no GOOD-aligned mob is within 2.0 of it.
   */
  def isSafe(pos: Vec2D): Boolean = {
    !getScene.getMobs.exists(m =>
      m.getAlignment() == Alignment.GOOD &&
      (m.getPosition distanceTo pos) <= 2.0
    )
  }
  def IsSafe(pos: RSlot[Vec2D]): Action = boolFuncToAction2(isSafe(pos.get))
  /**
   * The boss stays if its spot is safe, otherwise it tries the neighbor in a random direction,
   * then the opposite neighbor. If neither is safe, it makes two hops the same way; the second
   * recomputes from the new anchor, so it ends up on the opposite anchor.
   */
  def DashToSafety(speed: RSlot[Double]): Action = {
    val clockwise = Slot(false)
    Sequence(
      { clockwise := Math.random < 0.5 },
      Selector(
        Sequence(
          IsSafe(position)
        ),
        Sequence(
          IsSafe(nextPosition(clockwise)),
          DashToNext(clockwise, speed)
        ),
        Sequence(
          IsSafe(nextPosition(!clockwise)),
          DashToNext(!clockwise, speed)
        ),
        Sequence(
          DashToNext(clockwise, speed),
          DashToNext(clockwise, speed)
        )
      )
    )
  }

  /**
   * Sets the body state, snaps back to the nearest anchor, then for one second keeps refreshing
   * the state and fleeing nearby good mobs. The Failer wrappers stop those two from ending the
   * parallel, so Sleep(1000) sets its length.
   */
  def Idle(): Action = {
    val speed = regularSpeed
    Sequence(
      Selector(
        Sequence(IsFullyGlitched, SetState("body" -> "glitched")),
        SetState("body" -> "idle")
      ),

      DashToNearest(speed),

      ParallelUntilSuccess(
        Failer(Selector(
          Sequence(IsFullyGlitched, SetState("body" -> "glitched")),
          SetState("body" -> "idle")
        )),
        Failer(DashToSafety(speed)),
        Sleep(1000)
      )
    )
  }

  /**
   * Four hops in one random direction go once around all four anchors and return to the start,
   * with a 100 ms pause after each.
   */
  def DashAttack(): Action = {
    val speed = dashSpeed
    val clockwise = Slot(false)
    Sequence(
      { clockwise := Math.random < 0.5 },

      RepeatN(4, Sequence(
        DashToNext(clockwise, speed),
        Sleep(100)
      ))
    )
  }

  /**
   * Throws from the top anchor and keeps waiting until the scythe sends Scythe.Returned, then
   * plays the catch.
   */
  def ScytheAttack(): Action = {
    Sequence(
      DashToTop(regularSpeed),
      SetState("body" -> "throwWindup"),
      WaitForAnimation("body"),
      Spawn((id: String) => npcFactory(classOf[Scythe])(id)),
      RepeatUntilSuccess(
        ReceivedMessage { case Scythe.Returned => }
      ),
      SetState("body" -> "throwCatch"),
      WaitForAnimation("body")
    )
  }

  // Spawn fireballs, then play the crush animation
  def FireballAttack(numFireballs: RSlot[Int]): Action = Sequence (
    // fly to a random position
    DashToRandom(regularSpeed),
    // fire!
    Selector(
      Sequence(
        IsFullyGlitched,
        SetState("body" -> "glitchedAttack")
      ),
      SetState("body" -> "fireballSpawn")
    ),
    PlaySound("fireball"),
    unitFuncToAction2(() => spawnFireballs(numFireballs)),
    Sleep(3000),
    // crush!
    Selector(
      Sequence(
        IsFullyGlitched,
        SetState("body" -> "glitched")
      ),
      SetState("body" -> "fireballCrush")
    ),
    PlaySound("whoosh"),
    unitFuncToAction2(() => crushFireballs),
    Sleep(1000),
    Selector(
      IsFullyGlitched,
      SetState("body" -> "idle")
    )
  )

  // Hides part of the HUD, spawns bullets from it and waits until all of them are gone
  def HudAttack(numBullets: RSlot[Int], state: RSlot[String], spawnPos: RSlot[Vec2D],
                hideHud: RSlot[Boolean => Unit]): Action = {
    // Filled by spawnHudBullets and replaced on each run of the attack; launchHudBullets and the
    // wait loop read it.
    val bullets = Slot[List[NPCMob]](null)
    Sequence (
      // fly to a random position
      DashToRandom(regularSpeed),
      // fire!
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitchedAttack")
        ),
        SetState("body" -> "fireballSpawn")
      ),
      unitFuncToAction2(() => hideHud.get(true)),
      PlaySound("fart"),
      unitFuncToAction2(() => spawnHudBullets(numBullets, state, spawnPos, bullets)),
      Sleep(2000),
      // crush!
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitched")
        ),
        SetState("body" -> "fireballCrush")
      ),
      PlaySound("whoosh"),
      unitFuncToAction2(() => launchHudBullets(bullets)),
      unitFuncToAction(() => {
        // Checks each frame and continues until no bullet id is still found in the scene, so the
        // HUD part reappears only after the last bullet is gone.
        var anyAlive = true
        while (anyAlive) {
          nextFrame()
          anyAlive = false
          bullets foreach (b => if (getScene.getMob(b.id) != null) anyAlive = true)
        }
      }),
      unitFuncToAction2(() => hideHud.get(false))
    )
  }

  /**
   * Three bullets start near the right edge, three units below the scene's height, and hide the
   * key bindings while they fly.
   */
  def BindingAttack() = HudAttack(3, "button", new Vec2D(getScene.getWidth-2,getScene.getHeight+3),
    getScene.setHideBindings _)

  def HeartAttack() = {
    // One bullet per heart container, but at least three: 5 containers give 5 bullets, 2 give 3.
    val numBullets = Math.max(getPlayerData.getHeartContainers, 3)
    val spawnPos = new Vec2D(getScene.getWidth/4, getScene.getHeight+3)
    HudAttack(numBullets, "heart", spawnPos, getScene.setHideHealth _)
  }

  def FloorSpikeAttack(numSpikes: RSlot[Int]): Action = {
    // How long, in milliseconds, the spikes stay before spawnFloorSpikes sends them "vanish"; the
    // attack step suspends for that whole time.
    val duration = 7000

    Sequence (
      // fly to a random position
      DashToRandom(regularSpeed),
      // attack
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitchedAttack")
        ),
        Sequence(
          SetState("body" -> "wingStabStart"),
          WaitForAnimation("body")
        )
      ),
      unitFuncToAction(() => spawnFloorSpikes(numSpikes, duration)),
      // recover
      Selector(
        Sequence(
          IsFullyGlitched,
          SetState("body" -> "glitched")
        ),
        Sequence(
          SetState("body" -> "wingStabEnd"),
          WaitForAnimation("body")
        )
      )
    )
  }

  override def shakeScreen(d: Direction = Direction.E, duration: Long = 100): Unit =
  // no shaking while the tile gaps effect is on screen
    if (!getScene.getScreenEffect.isInstanceOf[TileGapsEffect])
      super.shakeScreen(d, duration)

  /**
   * The first Dynamic argument handles Delvin.ResetPosition, which Phase3SceneLoadScript sends, by
   * placing the boss on the top anchor; the second is the attack itself.
   */
  def SpinDashAttack(): Action = Dynamic(Sequence(
    ReceivedMessage {
      case Delvin.ResetPosition =>
    },
    unitFuncToAction2(() => position = preferredPositions(0))
  ), {
    // Friction applied to the physics bounce after the dash hits a wall.
    val friction = 0.2

    // Six charge-up cycles; ReloadState restarts the dust animation between them so each
    // WaitForAnimation waits a full cycle.
    def SpinUp: Action = Sequence(
      SetState("dust" -> "visible"),
      PlaySound("chargeup1"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup2"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup3"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup4"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup5"),
      WaitForAnimation("dust"),
      ReloadState("dust"),
      PlaySound("chargeup6"),
      WaitForAnimation("dust"),
      PlaySound("whoosh"),
      SetState("dust" -> "hidden")
    )

    // Aims once at the player, then moves x and y as separate steps each frame until either axis
    // is blocked. It reflects the blocked velocity component and lets physics carry the bounce.
    def DashAtPlayer: Action = unitFuncToAction(() => {
      var vel = getPlayerMob.getPosition.subtract(position).unit.multiply(spinDashSpeed)
      var steppedX = true
      var steppedY = true

      // keep going until a step fails on either axis
      while (steppedX && steppedY && vel.magnitude > 0) {
        steppedX = stepMobBy(npc, new Vec2D(vel.x, 0))
        steppedY = stepMobBy(npc, new Vec2D(0, vel.y))
        nextFrame()
      }

      // are we bouncing off a wall, or a corner?
      if (steppedX) {
        // bouncing vertically
        shakeScreen(new Vec2D(0,vel.y).nearestCardinalDirection)
        vel = new Vec2D(vel.x,-vel.y)
      } else if (steppedY) {
        // bouncing horizontally
        shakeScreen(new Vec2D(vel.x,0).nearestCardinalDirection)
        vel = new Vec2D(-vel.x,vel.y)
      } else {
        // bouncing diagonally
        shakeScreen(new Vec2D(vel.x,vel.y).nearestCardinalDirection)
        vel = new Vec2D(-vel.x,-vel.y)
      }

      playSound("mob_bounce")
      jump(npc)

      // let physics carry the bounce for a while, then reset it
      npc.setPhysics(npc.getPhysics.setVelocity(vel).setFriction(friction))
      // The bounce runs for two seconds; a fresh PhysicsComponent then replaces the bounce
      // physics.
      sleep(2000)
      npc.setPhysics(new PhysicsComponent())
    })

    // The windup is skipped when the body is already in spinDash, so back-to-back SpinDashAttacks
    // chain without returning to an anchor.
    Sequence(
      Selector(
        boolFuncToAction2(() => parts("body").state == "spinDash"),
        Sequence (
          DashToRandom(regularSpeed),
          SetState("body" -> "spinDashStart"),
          WaitForAnimation("body")
        )
      ),
      SpinUp,
      DashAtPlayer,
      SetState("body" -> "spinDashEnd"),
      WaitForAnimation("body")
    )
  })

  /**
   * Each pass waits for one HurtMessage that arrives outside a "transition" body state, counts it
   * and flashes damage. From 95 hits on, it may enable compassion, and the Succeeder stops that
   * check from failing the pass. The pass succeeds only once hits has reached maxHits.
   */
  def TakeHits(maxHits: RSlot[Int]) =
    Sequence(
      ReceivedMessage {
        // Hits during a transition state do not match this case, so they are not counted.
        case message: HurtMessage if !parts("body").stateConfig.has("transition") =>
          hits := hits+1
          parts("body").mob.setDamaged()
          if (message.sender.isInstanceOf[PetPhoenixMob]) {
            PlatformAPI.setAchievement("henrietta_delvin")
          }
      },
      PlaySound("hurt_enemy"),
      Sleep(parts("body").mob.getDamageEffectPeriod),
      unitFuncToAction2(() =>
        parts("body").mob.changed()
      ),
      Succeeder(Sequence(
        boolFuncToAction2(() => hits >= phase5Hits-5),
        EnableCompassion(elementsObtained == NumDungeons &&
                         getPlayerData.getArchangelMurders == 0)
      )),
      boolFuncToAction2(() => hits >= maxHits)
    )

  /**
   * Reacts to hits like TakeHits but never counts them and always ends in Failure, so only the
   * other branch of its parallel can finish.
   */
  def FakeTakeHits(): Action =
    Sequence(
      ReceivedMessage {
        case message: HurtMessage if !parts("body").stateConfig.has("transition") => {
          parts("body").mob.setDamaged()
          if (message.sender.isInstanceOf[PetPhoenixMob]) {
            PlatformAPI.setAchievement("henrietta_delvin")
          }
        }
      },
      PlaySound("hurt_enemy"),
      Failure
    )

  /**
   * Each phase races hit counting against an endless attack loop; the loop is abandoned mid-attack
   * when the threshold is reached.
   */
  def Phase1() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase1Hits),
      Repeater(Sequence(
        Idle(),
        DashAttack(),
        Idle(),
        FireballAttack(8),
        Idle(),
        FloorSpikeAttack(6)
      ))
    ),
    SetState("body" -> "idle")
  )

  def Phase2() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase2Hits),
      Repeater(Sequence(
        Idle(),
        ScytheAttack(),
        ScytheAttack(),
        Idle(),
        FireballAttack(16),
        Idle(),
        FloorSpikeAttack(12),
        Idle(),
        SpinDashAttack(),
        SpinDashAttack()
      ))
    ),
    SetState("body" -> "idle")
  )

  /**
   * A short phase of three hits taken during repeated spin dashes only.
   */
  def Phase3() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase3Hits),
      Repeater(SpinDashAttack())
    ),
    SetState("body" -> "idle")
  )

  def Phase4() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase4Hits),
      Repeater(Sequence(
        Idle(),
        DashAttack(),
        Idle(),
        FloorSpikeAttack(20),
        Idle(),
        ScytheAttack(),
        Idle(),
        ScytheAttack(),
        ScytheAttack(),
        FireballAttack(16)
      ))
    ),
    SetState("body" -> "idle")
  )

  /**
   * Phase5 ends in the glitched body state instead of idle, keeping the glitched look through
   * resetRoom and death.
   */
  def Phase5() = Sequence(
    ParallelUntilSuccess(
      TakeHits(phase5Hits),
      Repeater(Sequence(
        Idle(), BindingAttack(),
        Idle(), DashAttack(),
        Idle(), HeartAttack(),
        Idle(), FloorSpikeAttack(20),
        Idle(), RepeatN(5, Sequence(BindingAttack(), HeartAttack(), DashAttack())),
        FireballAttack(16)
      ))
    ),
    SetState("body" -> "glitched")
  )

  /**
   * Afterimages are reset at once; spikes, fireballs and HUD bullets are dismissed by message, so
   * each removes itself.
   */
  def clearSpawns() {
    destroyAfterImages(true)
    findMobs("wingSpike") foreach { spike =>
      spike.asInstanceOf[NPCMob].sendMessage("vanish")
    }
    findMobs("fireball") foreach { fb =>
      fb.asInstanceOf[NPCMob].sendMessage("kill")
    }
    findMobs("hudbullet") foreach { fb =>
      fb.asInstanceOf[NPCMob].sendMessage("kill")
    }
  }

  /**
   * The map key joins the current normalized world name and the island, e.g. "east" gives
   * "...-overworld-east"; generateAtlas treats a null result as an absent map.
   */
  def getOverworldMap(island: String = "east"): GameMap = {
    val wp = getWorld().getPersist(Persist.Kind.WORLD)
    val cnwn = getPlayerData().getCurrentNormalizedWorldName()
    wp.getMap("map:" + cnwn + "-overworld-" + island)
  }

  // Renders the overworld atlas, placing the west island left of the east one
  def generateAtlas(): BufferedImage = {
    val mapEast = getOverworldMap("east")
    // With no east map there is nothing to draw, and the result is null.
    if (mapEast == null) {
      null
    } else {
      val mapWest = getOverworldMap("west")
      val vd = getEngine().getViewService().asInstanceOf[ViewDrawer]
      val adEast = new AtlasDrawer(vd, mapEast)
      if (mapWest == null) {
        println("east only")
        val atlas = new BufferedImage(adEast.getSize().x, adEast.getSize().y,
          BufferedImage.TYPE_INT_ARGB)
        val g = atlas.createGraphics()
        adEast.draw(g, false)
        g.dispose()
        atlas
      } else {
        println("west+east")
        val adWest = new AtlasDrawer(vd, mapWest)
        // Width is the sum and height the larger of the two: a 200x150 west and a 300x180 east
        // give 500x180.
        val atlas = new BufferedImage(adWest.getSize().x + adEast.getSize().x,
          Math.max(adWest.getSize().y, adEast.getSize().y),
          BufferedImage.TYPE_INT_ARGB)
        val g = atlas.createGraphics()
        adWest.draw(g, false)
        // Shifting by the west map's width draws the east map just to its right.
        g.translate(adWest.getSize().x, 0)
        adEast.draw(g, false)
        g.dispose()
        atlas
      }
    }
  }

  /**
   * Clears leftover attacks and resets timers, then queues "laugh" at 3 s and four "spawnSword"
   * messages 600 ms apart from 1 s. Setting phase to 2 before updateTileProps brings in the border
   * tiles.
   */
  def StartPhase2() = unitFuncToAction { () =>
    phase2DialogueAid.reset()
    phase2aRemarksAllowed = true
    clearSpawns()
    resetTimer("aux")
    resetTimer("shootSwords")
    resetTimer("shootSpikes")
    delay("laugh",3000L)
    delay("spawnSword",1000L)
    delay("spawnSword",1600L)
    delay("spawnSword",2200L)
    delay("spawnSword",2800L)
    phase = 2
    updateTileProps()
  }

  /**
   * Drops any queued "spawnSword" messages, destroys the hand, laser and energy-ball parts that
   * behaviorTreeInit created, and sends the phase3 string to all four detectors before switching
   * the tiles to phase 3.
   */
  def StartPhase3() = unitFuncToAction { () =>
    phase3DialogueAid.reset()
    deleteMessages("spawnSword")
    clearSpawns()
    parts("leftHand").destroy()
    parts("rightHand").destroy()
    parts("leftHandHit").destroy()
    parts("rightHandHit").destroy()
    parts("laser").destroy()
    parts("energyBalls").destroy()
    root.mob.hurtMult = 1.0
    resetTimer("aux")
    resetTimer("shootSpeed")
    resetTimer("shootSpikes")
    mobs("detector" ).asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector1").asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector2").asInstanceOf[NPCMob].sendMessage(phase3)
    mobs("detector3").asInstanceOf[NPCMob].sendMessage(phase3)
    root.mob.hurtMult = 1.0
    phase = 3
    updateTileProps()
  }

  /**
   * Corrupts for three seconds, then keeps corrupting at 100 until the glitchOut animation ends.
   */
  def GlitchOut() = new Sequence (
    RepeatMillis(3000, Corrupt()),
    SetState("body" -> "glitchOut"),
    ParallelUntilSuccess(
      Corrupt(100),
      WaitForAnimation("body")))

  // Called between Phase4 and Phase5
  def StartPhase5() =
    // Runs a spin dash in which hits are only acknowledged, then dialogue; fullyGlitched turns on
    // only after the line, so the glitched states begin with GlitchOut.
    new Sequence(
      unitFuncToAction2 { () =>
        accum = 0.0
        lastSoundPlayed = 0.0
        phase5DialogueAid.reset()
        clearSpawns()
      },
      ParallelUntilSuccess (
        FakeTakeHits(),
        SpinDashAttack()),
      SetState("body" -> "preglitch"),
      unitFuncToAction { () =>
        delvinD.emoteSayRef(
          "archangel", "story/palace:delvinPhase3")
        fullyGlitched := true
      },
      GlitchOut())

  def compassionCutscene(): Unit @suspendable = {
    // The reverse-glitch animation plays while afterimages clear and every player turns to face
    // the boss.
    parts("body").state = "reverseGlitch"
    destroyAfterImages(true)
    getPlayerMobs() foreach { (pm:PlayerMob) =>
      pm.setDirectionFacing(
        position.subtract(pm.getPosition()).nearestCardinalDirection())
    }
    waitForAnimation(parts("body").sprite)
    lennaD.emoteSayRef(
      "angry",
      "story/palace:delvinCompassion/lenna_attention")
    lennaD.emoteSayRef(
      "indignant",
      "story/palace:delvinCompassion/lenna_clearOff")
    delvinD.emoteSayRef(
      "archangelcrying",
      "story/palace:delvinCompassion/delvin_crying")
    parts("body").state = "retractWings"
    playSound("lose_coin")
    // Over one second, the fixed frame counts down from 7 by one per 100 ms (t = 350 gives 4).
    // Once it would go negative the fixed frame is cleared and the body turns falseIdle, while its
    // scale shrinks from 1 to 0.
    forMillisArg(1000) { t =>
      val frame = 7 - (t / 100).toInt
      if (frame<0) {
        parts("body").sprite.setFixedFrame(null)
        parts("body").state = "falseIdle"
      } else {
        parts("body").sprite.setFixedFrame((frame:java.lang.Integer))
      }
      parts("body").sprite.setScale(1.0-t/1000.0)
    }
    playSound("ice_clink")
    setQuestFlag("delvinSpared", true)
    // A cartridge pickup is dropped only when every dungeon's element is held; it is added to the
    // QUEST-kind scene, then looked up by id in getScene() before its height is set.
    if (elementsObtained == NumDungeons) {
      var cartridge:Mob = new PickupMob(
        getScene().makeMobId(),
        ItemRegistry.generate("CARTRIDGE"))
      cartridge.setPosition(position)
      getScene(Persist.Kind.QUEST).addMob(cartridge)
      cartridge = getScene().getMob(cartridge.id)
      cartridge.setZ(0.5)
    }
  }

  /**
   * Resets the room, then runs the cutscene with the world frozen. It marks the root compassioned,
   * kills every other part and removes each remaining EVIL mob except the root's. It always
   * reports success.
   */
  override def CompassionSequence = boolFuncToAction { () =>
    resetRoom()
    withWorldFrozen {
      compassionCutscene()
      updateParts()
      root.mob.setCompassioned(true)
      for (part <- parts.values if part != root) part.kill()
      for (mob <- getScene().getMobs()
           if mob != root.mob && mob.getAlignment == Mob.Alignment.EVIL)
        getScene().removeMob(mob)
    }
    true
  }

  override def BeforeDeath = unitFuncToAction { () =>
    withWorldFrozen {
      delvinD.emoteSayRef(
        "archangel",
        "story/palace:delvinDeath/delvin_surelyLost")
      if (elementsObtained == NumDungeons) {
        lennaD.emoteSayRef(
          "angry",
          "story/palace:delvinDeath/lenna_attention")
      } else cpsPass
    }
  }

  /**
   * Throws the weapon mob upward at twice the root's current z velocity.
   */
  override def SpawnLoot = boolFuncToAction2 { () =>
    mobs("weapon").setZVelocity(root.mob.getZVelocity*2)
    true
  }

  // Drifts the background effect's scroll in a slowly turning random direction
  def ControlBackgroundScroll() = unitFuncToAction { () =>
    val speed = 256.0
    var dir  = new Vec2D(1.0, 0.0).rotate(Math.random*Math.PI*2)
    val dirSpeed = 2*Math.PI/1024
    var effect:BackgroundEffect = null
    var t:Long = 0
    def scroll = effect.getScroll
    // Never ends, which is why behaviorTree wraps it in a Failer; each round first waits for a
    // BackgroundEffect to be on screen.
    while (true) {
      while (!getScene().getScreenEffect().isInstanceOf[BackgroundEffect]) {
        nextFrame()
      }

      effect = getScene().getScreenEffect().asInstanceOf[BackgroundEffect]
      val targetDir = new Vec2D(1.0, 0.0).rotate(Math.random*Math.PI*2)
      // A five-second drift at 256 units per second along dir, turning by at most 2pi/1024 per
      // callback toward a new random target. Scale swings between 0.4 and 0.6, and fog alpha
      // between 0.25 (altitude -1) and 0.75 (altitude 1).
      forMillisDt(5000) { dt =>
        t += dt
        val altitude = Math.sin(t/1000.0)
        val scale = 0.5 - 0.1*altitude
        effect.setScale(new Vec2D(scale, scale))
        effect.setScroll(scroll.add(dir.multiply(speed*dt/1000)))
        effect.setFog(new java.awt.Color(
          1f, 1f, 1f, (altitude + 1.0).toFloat*0.25f+0.25f))
        val angleTo = dir.angleTo(targetDir)
        if (Math.abs(angleTo) > dirSpeed)
          dir = dir.rotate(dirSpeed*Math.signum(angleTo))
        else dir = targetDir
      }
      nextFrame()
    }
  }

  /**
   * In phase 2 tiles within two of any edge get index 30; in phase 3 every tile gets 0; None
   * leaves a tile as it is.
   */
  def tilePropController(pos:Vec2I, t0:Int): Option[TileIndex] =
    if (phase == 2) {
      if (pos.x<2 || pos.y<2 || pos.x>=getScene().getWidth()-2 ||
          pos.y>=getScene().getHeight()-2)
        Some[TileIndex](30)
      else None
    } else if (phase == 3) {
      Some[TileIndex](0)
    } else None

  /**
   * Behind a two-second fade, clears attacks, puts players on the bottom anchor facing north and
   * the boss at (10, 3.5), and removes every cardinal scene link. It also restores the palace
   * look, with no screen effect and no background tile prop, then fades in over one second.
   */
  def resetRoom():Unit@suspendable = {
    withPlayerFrozen {
      stopPlayerAnimation()
      clearSpawns()
      parts("body").mob.setDamaged()
      fadeOutBlocking(2000)
      for (pm <- getPlayerMobs()) {
        pm.setAffectedByGravity(true)
        pm.setZ(0.0)
        pm.setZVelocity(0.0)
        pm.setPosition(new Vec2D(10.0, 8.5))
        pm.setDirectionFacing(net.bytten.gameutil.Direction.N)
        pm.setInitialScenePosition(pm.getPosition())
      }
      npc.setZ(0.0)
      npc.setZVelocity(0.0)
      npc.setPosition(new Vec2D(10.0, 3.5))
      updateParts()
      for (d <- net.bytten.gameutil.Direction.CARDINALS) {
        getScene().setSceneLink(d,null,false)
      }
      getScene().setPrimaryBiomeId("palace")
      getScene().getAppearance(0).setTileSheetName("palace")
      getScene().setScreenEffect(null)
      getScene().setHideBindings(false)
      enableBackgroundTileProp = false
      updateTileProps()
      fadeInBlocking(1000)
    }
  }

  // Spawns n fireballs in a ring around him; they obey "crush" and "kill".
  def spawnFireballs(n: RSlot[Int]): Unit =
    fireballs := (0 until n.get).toList.map { i =>
      // Evenly spaced on a radius-2.5 ring; with n = 8 they sit 45 degrees apart.
      startNPCAt(classOf[Delvin.Fireball], position.add(new Vec2D(2.5, 0).rotate(2*Math.PI*i/n.get))).asInstanceOf[NPCMob]
    }
  def crushFireballs(): Unit = fireballs.get.foreach(_.sendMessage("crush"))

  // Starts n HUD bullets at pos, each told its index, the count and the HUD state it shows.
  def spawnHudBullets(n: RSlot[Int], state: RSlot[String], pos: RSlot[Vec2D], bullets: Slot[List[NPCMob]]): Unit =
    // Every bullet starts at the same position; the index and count passed in are what set each
    // one apart.
    bullets := (0 until n.get).toList.map(i =>
      startNPCAt(classOf[DelvinHudBullet], pos.get, i, n.get, state.get).asInstanceOf[NPCMob])
  def launchHudBullets(bullets: RSlot[List[NPCMob]]): Unit =
    bullets.get.foreach(_.sendMessage(DelvinHudBullet.Attack))

  // Spawns n wing spikes about the room, waits duration, then sends them "vanish".
  def spawnFloorSpikes(n: RSlot[Int], duration: Long): Unit @suspendable = {
    // Each spike lands at a random spot at least 2 units from every edge; on a 20-wide scene x
    // falls in [2, 18).
    val spikes = (0 until n.get).toList.map(i => startNPCAt(classOf[WingSpike],
      new Vec2D(2 + Math.random*(getScene.getWidth-4), 2 + Math.random*(getScene.getHeight-4))))
    sleep(duration)
    spikes.foreach(_.sendMessage("vanish"))
  }

  /** A phase's dialogue helper, reset as the phase starts. */
  class DialogueAid { def reset(): Unit = () }
  val phase2DialogueAid, phase3DialogueAid, phase5DialogueAid = new DialogueAid
  var phase2aRemarksAllowed = false
  var accum, lastSoundPlayed = 0.0
  /**
   * The message StartPhase3 sends to each detector.
   */
  val phase3 = "phase3"

  // Makes, once, what the fight looks up later: the detectors, the weapon and the hand, laser and
  // energy-ball parts.
  def behaviorTreeInit(): Unit = if (!mobs.contains("weapon")) {
    // The guard checks "weapon", which is created last in this loop, so a rerun of the init branch
    // does not duplicate these mobs and parts.
    for (name <- List("detector", "detector1", "detector2", "detector3", "weapon")) {
      mobs(name) = new NPCMob(getScene.makeMobId()).also(position)
      mobs(name).setTags(Array(name))
      getScene.addMob(mobs(name))
    }
    for (name <- List("leftHand", "rightHand", "leftHandHit", "rightHandHit", "laser", "energyBalls"))
      parts(name) = createPart(net.bytten.json.JSON.`object`("base", name))
  }

  /**
   * The setup and scroll branches are wrapped in Failer so neither ends the parallel; only the
   * main sequence, wrapped in Succeeder, can finish it, whatever its result.
   */
  override def behaviorTree() =
    ParallelUntilSuccess(
      new Failer(
        unitFuncToAction2 { () => behaviorTreeInit() }
      ),
      new Failer(ControlBackgroundScroll()),
      new Succeeder(
        new Sequence(
          BossIntro,
          unitFuncToAction2 { () => root.mob.setState(3) },
          unitFuncToAction2 { () => enableBackgroundTileProp = true },
          SetState("body" -> "extendWings"),
          WaitForAnimation("body"),
          Phase1(),
          StartPhase2(),
          Phase2(),
          StartPhase3(),
          Phase3(),
          Phase4(),
          StartPhase5(),
          Phase5(),
          unitFuncToAction { () => resetRoom() },
          BossDeath)
      ))

}

object Delvin {

  /**
   * Sent by Phase3SceneLoadScript and handled in SpinDashAttack, which places the boss on the top
   * anchor.
   */
  case object ResetPosition

  /** A fireball of his: waits until it is crushed or killed. */
  class Fireball extends AdvancedNPCScript(Some("/sprites/boss/delvin/fireball.parts.json")) {
    /**
     * Either "kill" or "crush" leads to Kill(); "crush" plays the crush animation first, and
     * Repeater(Success) is the idle state while neither has arrived.
     */
    def behaviorTree = Sequence(
      Dynamic(
        ReceivedMessage { case "kill" => },
        Sequence(ReceivedMessage { case "crush" => }, SetState("body" -> "crush"), WaitForAnimation("body")),
        Repeater(Success)),
      Kill())
  }

  class Phase3SceneLoadScript extends AdvancedScript[Scene] {
    def run(): Unit @suspendable = {
      // When the scene loads, this sends ResetPosition to the mob tagged "delvin"; if no such
      // NPCMob is found, nothing happens.
      findMob("delvin") match {
        case Some(delvin:NPCMob) => delvin.sendMessage(ResetPosition)
        case _ =>
      }
    }
  }

}
