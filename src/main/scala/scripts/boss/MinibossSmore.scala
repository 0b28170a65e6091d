/*
 * Runs a boss that plays a fuse-lit intro, rises out of the scene, drifts over the player, slams
 * down and scatters baby slimes. initNPC sets its stats, bounds and single touch action. behavior
 * then registers an intro block, a passive attack cycle and a death handler. Each attack phase
 * sets gravity, blocking and physicalness itself before relying on them.
 */
package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.gameutil.Rect2D
import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.model.mob.SlimeMob
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.view.ITweakable.AnimKind

class MinibossSmore extends NPCScript {
  import NPCEvent._

  def initNPC() {
    npc.setMusic("boss")
    npc.setHearts(8)
    npc.setAlignment(Alignment.EVIL)

    npc.setHasSoul(true)
    npc.setPhysicalness(Physicalness.PHYSICAL)
    npc.setAnimateRegardless(true)
    // The bounds run from -0.5 to 0.5 across the position and are 0.875 tall. The touch action is
    // built from these bounds, so they must be set first.
    npc.setBounds(new Rect2D(-0.5, 0, 1, 0.875))
    npc.getActions.clear()
    npc.getActions.add(new Action("touch", npc.getBounds))

    sprite.setSheetName("boss/smore/smore")
    sprite.setSheetRow(0)
  }

  def behavior() {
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
    }
    passively {
      sleep(500)
      // Fly up out of the scene
      npc.setAffectedByGravity(false)
      npc.setBlocking(false)
      npc.setPushThrough(false)
      npc.setZVelocity(0.5)
      // At an upward velocity of 0.5 it climbs until Z passes the scene height, and only then
      // turns ethereal and moves.
      waitUntil(npc.getZ > getScene.getHeight)
      npc.setZVelocity(0)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      // Move above the player's position, then drop down on it (with no player mob, where it is)
      val pm = getPlayerMob
      val target = if (pm == null) npc.getPosition else pm.getPosition
      // The target is read once, so the boss homes on where the player stood at takeoff. The loop
      // stops within 0.5 of that point, not at zero distance.
      while (npc.getPosition.distanceTo(target) >= 0.5) {
        val dir = target.subtract(npc.getPosition).unit()
        npc.setBaseSpeed(0.5)
        stepMob(npc, dir)
        nextFrame
      }
      npc.setAffectedByGravity(true)
      npc.setZVelocity(-0.25)
      playSound("falling")
      // Blocking, push-through and physical contact return only once it is down to 0.0625, so it
      // cannot collide while falling.
      waitUntil(npc.getZ <= 0.0625)
      npc.setBlocking(true)
      npc.setPushThrough(true)
      npc.setPhysicalness(Physicalness.PHYSICAL)
      // Spawn a baby slime towards each diagonal on landing
      for (v <- List(
          new Vec2D(-1, -1), new Vec2D(1, -1), new Vec2D(1, 1), new Vec2D(-1, 1))) {
        val baby = new SlimeMob(getScene.makeMobId)
        // Each baby starts 0.25 in y from the boss plus 0.125 along its unit diagonal, about 0.088
        // on each axis. It then aims one unit further out along that diagonal.
        baby.setPosition(npc.getPosition.add(0, 0.25).add(v.unit().multiply(0.125)))
        baby.setState(4)
        baby.setMoveTarget(baby.getPosition.add(v.unit()))
        baby.setZVelocity(0.1)
        getScene.addMob(baby)
      }
      playSound("mob_bounce")
      nonBlockingEarthquake(Direction.S, 200, false)
      forMillis(1000) {
        // Unlike the flight, this re-aims at the player every frame, creeping slowly for one
        // second. With no player mob it stays where it is.
        val pm = getPlayerMob
        val target = if (pm == null) npc.getPosition else pm.getPosition
        val dir = target.subtract(npc.getPosition).unit()
        npc.setBaseSpeed(0.0625)
        stepMob(npc, dir)
        nextFrame
      }
    }
    when {
      case Death(_) =>
        npc.setState(0)
        npc.setSendHurtMessages(true)
        playSound("fuse")
        sprite.setSheetRow(1)
        sprite.setAnimationKind(AnimKind.REVERSE)
        waitForAnimation(sprite)

        val slime = new SlimeMob(getScene.makeMobId)
        slime.setPosition(npc.getPosition.add(-0.5, 0.25))
        slime.setMusic(npc.getMusic)
        getScene.addMob(slime)
        val slime2 = new SlimeMob(getScene.makeMobId)
        slime2.setPosition(npc.getPosition.add(0.5, 0.25))
        slime2.setMusic(npc.getMusic)
        getScene.addMob(slime2)

        // The boss is removed through the quest-persisted scene only after both slimes, 0.5 to
        // either side, have been added with its music.
        getScene(Persist.Kind.QUEST).removeMob(npc.id)
    }
  }
}
