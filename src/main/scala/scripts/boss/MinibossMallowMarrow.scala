/*
 * Scripts a miniboss that fuses into a charging creature, leaves poison puddles behind it, and
 * splits into two mobs when it dies. initNPC sets its stats, sprite and a single touch action.
 * behavior plays an intro once, then passively runs two functions in parallel: one drops a puddle
 * on each tile it enters, the other walks toward the player's tile and charges once linedUp finds
 * a clear row or column. On Death the fuse animation plays in reverse, a SkeletonMob and a
 * SlimeMob spawn, and the NPC is removed from the QUEST scene.
 */
package scripts.boss

import net.bytten.gameutil.Direction
import net.bytten.inceptus.item.TunicsAndPotions
import net.bytten.inceptus.logic.mob.effect.WeakPoisonEffect
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.scripting.NPCEvent.Death
import net.bytten.inceptus.scripting.behavior.{ParallelUntilSuccess, boolFuncToAction}
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.view.ITweakable.AnimKind

import scala.util.continuations._

class MinibossMallowMarrow extends NPCScript {
  override def initNPC() {
    npc.setMusic("boss")
    npc.setHearts(8)
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setHasSoul(true)
    npc.setPhysicalness(NPCMob.Physicalness.PHYSICAL)
    npc.setBaseSpeed(baseSpeed)
    npc.setKnockbackable(false)
    npc.setCanStepOffScene(false)
    npc.getActions.clear()
    npc.getActions.add(new Action("touch", npc.getBounds))
    sprite.setSheetName("boss/mallowmarrow/mallowmarrow")
    sprite.setSheetRow(0)
  }

  val baseSpeed: Double = 0.0625
  val sprintSpeed: Double = 0.25

  /**
   * With no player mob this falls back to the NPC's own tile, so the walk target is simply where
   * it stands.
   */
  def findTarget() = {
    val pm = getPlayerMob;
    {if (pm == null) npc.getPosition else pm.getPosition}.floor
  }

  def linedUp(): Option[Direction] = {
    val pm = getPlayerMob
    if (pm == null) return None

    val pos = npc.getPosition.floor
    val player = pm.getPosition.floor

    if (pos.x == player.x && pos.y == player.y)
      return Some(Direction.O)

    // Axis alignment needs the same tile column and also real x positions within 0.125 of each
    // other, so the charge starts roughly centred on the player's line.
    if (pos.x == player.x && Math.abs(npc.getX - pm.getX) <= 0.125) {
      val dir = if (pos.y < player.y) Direction.S else Direction.N

      var blocked = false
      // Range excludes its end, so only tiles from the NPC up to the player's tile are checked;
      // for pos.y=2 and player.y=5 these are rows 2, 3 and 4.
      for (y <- Range(pos.y, player.y, Math.signum(player.y-pos.y).intValue()))
        if (!getScene.getBlockBounded(pos.x, y).isFloorMaybeScripted) blocked = true

      return if (blocked) None else Some(dir)
    }

    if (pos.y == player.y && Math.abs(npc.getY - pm.getY) <= 0.125) {
      val dir = if (pos.x < player.x) Direction.E else Direction.W

      var blocked = false
      for (x <- Range(pos.x, player.x, Math.signum(player.x-pos.x).intValue()))
        if (!getScene.getBlockBounded(x, pos.y).isFloorMaybeScripted) blocked = true

      return if (blocked) None else Some(dir)
    }

    None
  }

  def behavior(): Unit = {

    initially {
      npc.setSendHurtMessages(true)
      sleep(500)
      playSound("fuse")
      sprite.setSheetRow(1)
      sprite.setAnimationKind(AnimKind.FORWARDS)
      waitForAnimation(sprite)
      sprite.setSheetRow(2)
      sprite.setAnimationKind(AnimKind.LOOP)
      npc.setSendHurtMessages(false)
      sleep(500)
    }

    val poison = TunicsAndPotions.findPotion(WeakPoisonEffect, getPlayerData)

    passively {
      net.bytten.inceptus.scripting.behavior.Action.runToFinish(ParallelUntilSuccess(
        () => {
          // leave a poison puddle on each tile visited
          val pos = npc.getPosition.floor
          // The id is built from the tile coordinates, so while that puddle exists the null check
          // stops a second puddle on the same tile.
          val puddleId = getScene.makeMobId("mm-puddle-"+pos.x+"-"+pos.y)
          if (getScene.getMob(puddleId) == null) {
            val puddle = new PotionPuddleMob(puddleId, poison, true, false)
            puddle.setPosition(pos.toVec2D.add(0.5,0.5))
            puddle.setAlignment(npc.getAlignment)
            getScene.addMob(puddle)
          }

          // This function only returns, with false, after the NPC leaves the tile; the charge
          // function returns true.
          while (npc.getPosition.floor.equals(pos))
            nextFrame()
          false
        },() => {

          val targetTile = findTarget()
          // The alternatives are reaching the tile (O), becoming lined up (a direction), or the
          // player's tile changing (O, so the target is picked again); only a non-O result leads
          // to a charge.
          val pathResult = select(
            () => {
              walkToWithin(() => targetTile.toVec2D.add(0.5, 0.5), 0.0)
              Some(Direction.O)
            },
            () => linedUp(),
            () => {
              if (findTarget().equals(targetTile)) None
              else Some(Direction.O)
            }
          )

          npc.setState(0)
          // Two backward steps act as a wind-up while the NPC keeps facing the player.
          if (pathResult != Direction.O) {
            sleep(100)
            stepNPC(pathResult.opposite)
            npc.setDirectionFacing(pathResult)

            sleep(100)
            stepNPC(pathResult.opposite)
            npc.setDirectionFacing(pathResult)

            playSound("whoosh")

            // charge, accelerating towards sprint speed until blocked
            while (stepNPC(pathResult)) {
              npc.setDirectionFacing(pathResult)
              // Speed closes 20% of the gap to sprintSpeed each frame: 0.0625 becomes 0.1, then
              // 0.13.
              npc.setBaseSpeed(npc.getBaseSpeed + (sprintSpeed-npc.getBaseSpeed())*0.2)
              nextFrame()
            }

            jump(); {
              // Recoil pushes back at half the current speed with friction; physics is reset after
              // 750 ms.
              npc.setPhysics(new PhysicsComponent().
                setVelocity(pathResult.toVec2D.multiply(-npc.getBaseSpeed*0.5)).
                setFriction(0.5))
              nonBlockingEarthquake(pathResult, 100, false)
              sleep(750)
              npc.setPhysics(new PhysicsComponent())
            }
            // Restoring baseSpeed keeps the next approach from starting at charge speed.
            npc.setBaseSpeed(baseSpeed)
          } else cpsPass()

          true
        }))
      cpsPass()
    }

    when {
      case _: Death =>
        npc.setState(0)
        npc.setSendHurtMessages(true)
        npc.setDirectionFacing(Direction.O)
        playSound("fuse")
        sprite.setSheetRow(1)
        sprite.setAnimationKind(AnimKind.REVERSE)
        waitForAnimation(sprite)
        val skele = new SkeletonMob(getScene.makeMobId())
        // The skeleton appears half a tile left and the slime half a tile right, both keeping the
        // boss music.
        skele.setPosition(npc.getPosition.add(-0.5,0.25))
        skele.setMusic(npc.getMusic)
        getScene.addMob(skele)
        val slime = new SlimeMob(getScene.makeMobId())
        slime.setPosition(npc.getPosition.add(0.5,0.25))
        slime.setMusic(npc.getMusic)
        getScene.addMob(slime)
        getScene(net.bytten.inceptus.persist.Persist.Kind.QUEST) removeMob npc.id
    }
  }
}
