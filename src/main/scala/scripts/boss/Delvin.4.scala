package scripts.boss

import java.util

import net.bytten.gameutil.{RandUtil, Vec2D}
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.scripting.behavior._
import scripts.story.misc.{FakeCartridge, FakePower}
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import java.util.{List => JList}
import scala.collection.JavaConversions._
import scala.util.continuations._

class Delvin extends BossScript {
  /**
   * Needs at least one power: the cartridge appears where powers(0) ends up.
   */
  def spawnCartridge(): Mob @cps[Unit] = {
    val powers = (0 until NumPowers) map {i => startNPC(classOf[FakePower], i)}
    playSound("power_voop")
    val maxRadius = 4d
    // Spaces the powers evenly around the circle, e.g. 4 powers gives π/2 apart.
    val angSep = 2*Math.PI / powers.size
    var radius = 0d
    var center = getPlayerMob.getPosition.add(0.0, -0.8)
    var angVel = 2*Math.PI

    // The powers orbit the player until the radius animation has finished
    select(
      () => {
        forMillisArg(1000L) { i =>
          // The radius grows from 0 to 4 over the first second while the spin rises from 2π to 3π
          // rad/s.
          radius = i * maxRadius / 1000
          angVel = 2*Math.PI + Math.PI * (i / 1000d)
        }
        playSound("power_voop2")
        getScene.setScreenEffect(new TileGapsEffect(getScene,
          1000,1000,250,4.0,0.75))
        forMillisDt(1000L) { dt =>
          // Moves the centre up 2 units per second (y decreases) while the spin keeps rising.
          center = center.add(0.0, -dt / 500d)
          angVel += Math.PI * (dt / 1000d)
        }
        playSound("power_voop3")
        // The radius shrinks back to 0, so every power meets at the centre before it is removed.
        forMillisArg(1000L) { i => radius = (1000L - i) * maxRadius / 1000 }
        Some(true)
      },
      () => {
        doWithTimeWhile { t =>
          val tf = t / 1000d
          for (i <- 0 until NumPowers) {
            val p = powers(i)
            // Each power keeps its fixed offset angSep*i, so they stay evenly spaced as they
            // rotate.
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
    val pos = powers(0).getPosition
    powers foreach { p => getScene.removeMob(p) }
    val cartridge = startNPC(classOf[FakeCartridge])
    cartridge.setPosition(pos)
    cartridge
  }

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

  def IsFullyGlitched: Action = boolFuncToAction2(fullyGlitched.get)

  def createAfterImages() {
    for (i <- 0 until 4) {
      val part = parts("after"+i)
      // Only hidden after-images are moved to the boss; active ones stay where they were.
      if (part.state == "default")
        part.position = position
      part.state = if (fullyGlitched) "glitchedActive" else "active"
    }
  }
  def CreateAfterImages: Action = unitFuncToAction2(createAfterImages())

  def destroyAfterImages(immediately: Boolean) {
    for (i <- 0 until 4) {
      val p = parts("after"+i)
      if (p.state == "active" || p.state == "glitchedActive")
        p.state = if (immediately) "default"
                  else if (fullyGlitched) "glitchedHiding" else "hiding"
    }
  }
  def DestroyAfterImages: Action = unitFuncToAction2(destroyAfterImages(false))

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
          // Steps exactly `speed` units toward the target until the remaining gap is under one
          // step, then snaps.
          val unit = (target.get subtract position).unit
          position = position add (unit multiply speed.get)
        }
      )),
      { position = target.get },
      DestroyAfterImages,
      Selector(IsFullyGlitched, SetState("body" -> "idle"))
    )
  )

  def currentPreferredPosition(): Int = {
    var best = 0
    var bestDist = Double.MaxValue
    for (i <- 0 until preferredPositions.size) {
      val p = preferredPositions(i)
      // `<=` makes the later index win a tie; with no preferred positions this returns 0.
      if (position distanceTo p <= bestDist) {
        best = i
        bestDist = position distanceTo p
      }
    }
    best
  }
  def DashToTop(speed: RSlot[Double]): Action = {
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
   * A position counts as safe when no GOOD-aligned mob is within 2.0 units of it.
   */
  def isSafe0(pos: Vec2D): Boolean = {
    !getScene.getMobs.exists(m =>
      m.getAlignment() == Alignment.GOOD &&
      (m.getPosition distanceTo pos) <= 2.0
    )
  }
  def IsSafe(pos: RSlot[Vec2D]): Action = boolFuncToAction2(isSafe0(pos.get))
  def DashToSafety(speed: RSlot[Double]): Action = {
    val pos = Slot(0)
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

  def Idle: Action = {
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

  def DashAttack: Action = {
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

  def ScytheAttack: Action = {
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
}
