/*
 * Runs one stage of a stealth sequence in which an NPC follows a fixed route of waypoints for its
 * room argument (0, 1 or 2), but only in the room that matches the saved goldilocks progress. In
 * rooms 0 and 1 it looks around before each waypoint and checks line of sight to every
 * uncamouflaged player on each frame. Being seen freezes the player, sends the NPC running to the
 * bottom edge and resets progress to zero. Finishing a route raises progress by one, and finishing
 * room 2 brings in a guard for one of two endings.
 */
package scripts.minigame

import net.bytten.gameutil.{Vec2I, Direction, Vec2D}
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.mob.effect.CamouflageEffect
import net.bytten.inceptus.model.mob.{PickupMob, PlayerMob}
import net.bytten.inceptus.scripting.{Clockwise, Anticlockwise, NPCScript}
import net.bytten.inceptus.persist.Persist
import scripts.npcs.{FleeMessage, Guard}
import scala.util.continuations._
import scala.collection.JavaConversions._
import scripts.story.misc.{NPCUtil, Story}

class GoldilocksNPC extends NPCScript with Story with NPCUtil {

  var enableWerebuns = false

  def room = arg[Int](0)

  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/goldilocks")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)
    npc.setPosition(startingPos)
    npc.setDirectionFacing(startingDir)
    // Only the instance whose room equals the saved progress stays in the scene, so one stage is
    // active at a time.
    if (room != goldilocksProgress) {
      getScene.removeMob(npc.id)
    }
  }

  def behavior() {
    initially {
      // Room 0 starts at the bottom edge (y = scene height), so the NPC first walks two tiles
      // north into view.
      if (room == 0) moveNPC(Direction.N, 2) else cpsPass
      nextFrame

      cpsIterable(positions) cforeach { targetPos =>
        if (room < 2) lookAround() else cpsPass

        // Walk to the waypoint one step per frame, watching for the player
        var isClose = false
        while (!isClose) {
          val displ = targetPos.subtract(npc.getPosition)
          // With speed 0.1 and 0.05 left to go, isClose is true and the step is the exact
          // remainder, so the NPC lands on the waypoint instead of overshooting.
          isClose = displ.magnitude <= npc.getSpeed
          val step = if (!isClose) displ.unit multiply npc.getSpeed else displ

          val oldPos = npc.getPosition
          stepMobBy(npc, step)

          // The step didn't move the NPC: jump
          if (step.magnitude > 0 && (oldPos equals npc.getPosition))
            jump

          detectPlayer()
          nextFrame
        }
      }

      npc.setAnimateRegardless(true)
      sprite.setSheetRow(1)
      sprite.setAnimationSlowness(6)
      // Room 2 starts at progress 2, so the result is above 2 only after the last room's route is
      // done.
      setGoldilocksProgress(goldilocksProgress+1)
      if (goldilocksProgress > 2) {
        val guard = startNPC(classOf[Guard])
        guard.setPosition(new Vec2D(getScene.getWidth/2+2, getScene.getHeight))
        guard.setDirectionFacing(Direction.N)
        moveMob(guard, Direction.N, 3)

        val guardD = dialogue("/dialogue/guard.json")
        val goldiD = dialogue("/dialogue/goldilocks.json")
        guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught1")
        if (enableWerebuns) {
          sleep(250)
          npc.setAnimateRegardless(false)
          npc.setDirectionFacing(Direction.S)
          sprite.setSheetRow(0)
          sleep(250)
          goldiD.emoteSayRef("default", "encounters/bear-cottage:guard/goldilocksCaught2")
          guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught3")
          goldiD.emoteSayRef("ears", "encounters/bear-cottage:guard/goldilocksCaught4")
          guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught5")
          goldiD.emoteSayRef("eyes", "encounters/bear-cottage:guard/goldilocksCaught6")
          guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught7")
          goldiD.emoteSayRef("teeth", "encounters/bear-cottage:guard/goldilocksCaught8")
          guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught9")
          goldiD.emoteSayRef("teeth", "encounters/bear-cottage:guard/goldilocksCaught10")
          sprite.setSheetRow(0)
          jump
          npc.setDirectionFacing(Direction.W)
          moveNPC(Direction.W, 2.5)
          Stealth.createBun(getScene).setPosition(npc.getPosition)
          getScene.removeMob(npc.id)
          guard.sendMessage(FleeMessage)
          guardD.sayRef("encounters/bear-cottage:guard/goldilocksCaught11")
        } else {
          fadeOutBlocking(1000, 0)
          val loot = ItemRegistry.generate("CRIME_FILE")
          val drop = new PickupMob(getScene.makeMobId, loot)
          drop.setPosition(guard.getPosition)
          getScene(Persist.Kind.QUEST).addMob(drop)
          // This second increment leaves progress at 4 after this ending.
          setGoldilocksProgress(goldilocksProgress+1)
          getQuest("goldilocks").complete()
          getScene.removeMob(npc.id)
          getScene.removeMob(guard.id)
          fadeInBlocking(1000, 0)
        }
      } else {
        getScene.removeMob(npc.id)
        cpsPass
      }
      cpsPass
    }
    passively { }
  }

  def lookAround(): Unit @cpsParam[Unit, Unit] = {
    forMillis(750, detectPlayer())
    turn(new Anticlockwise)
    forMillis(750, detectPlayer())
    turn(new Clockwise, 2)
    forMillis(750, detectPlayer())
  }

  def detectPlayer(): Unit @cpsParam[Unit, Unit] = {
    // Detection works only in rooms 0 and 1, and only while the NPC is inside the scene bounds, so
    // waypoints past the edge end the watch.
    if (room < 2 &&
        npc.getX > 0 && npc.getX < getScene.getWidth &&
        npc.getY > 0 && npc.getY < getScene.getHeight) {
      var detected: Option[PlayerMob] = None
      // If several players are visible, the last one in the list is reported.
      getScene.getPlayerMobs foreach { pm =>
        if (!(pm.getEffects has CamouflageEffect) &&
            raycast(npc.getPosition, pm.getPosition))
          detected = Some(pm)
      }
      detected match {
        case Some(pm) =>
          playerDetected(pm)
        case None =>
      }
    }
    else {
      // The empty shift gives this branch the same continuation type as the detecting branch.
      shiftUnitR { }
    }
  }

  // Walks the grid cells between start and end; false if any of them isn't walkable
  def raycast(start: Vec2D, end: Vec2D): Boolean = {
    val maxd = (end subtract start).magnitude
    var t = 0.0
    var ipos = start.floor
    val d = (end subtract start).unit
    val step = new Vec2I(if (d.x > 0) 1 else -1,
                         if (d.y > 0) 1 else -1)
    val dt = new Vec2D(Math.abs(1 / d.x),
                       Math.abs(1 / d.y))
    // tmax holds the ray distance to the next vertical and horizontal cell boundary. For example,
    // starting at (2.5, 3.2) heading +x, tmax.x = 0.5 and tmax.y is infinite, so cells (3,3),
    // (4,3) and so on are checked in turn.
    val dist = new Vec2D(if (step.x > 0) ipos.x+1 - start.x else start.x - ipos.x,
                         if (step.y > 0) ipos.y+1 - start.y else start.y - ipos.y)
    var tmax = new Vec2D(if (d.x != 0) dt.x * dist.x else Double.PositiveInfinity,
                         if (d.y != 0) dt.y * dist.y else Double.PositiveInfinity)
    // The start cell is checked before any step, and the loop stops once the next boundary lies
    // past the end point.
    while (t <= maxd) {
      if (!getScene.getBlockBounded(ipos).isWalkable)
        return false
      if (tmax.x < tmax.y) {
        t = tmax.x
        tmax = new Vec2D(tmax.x + dt.x, tmax.y)
        ipos = new Vec2I(ipos.x + step.x, ipos.y)
      }
      else {
        t = tmax.y
        tmax = new Vec2D(tmax.x, tmax.y + dt.y)
        ipos = new Vec2I(ipos.x, ipos.y + step.y)
      }
    }
    true
  }

  def playerDetected(pm: PlayerMob): Unit @cpsParam[Unit, Unit] = {
    withPlayerFrozen {
      playSound("fart")
      turnToFace(pm.getPosition)
      turnPlayerToFace(npc.getPosition)
      jumpAndWait
      // The NPC flees at one and a half times its base speed.
      npc.setBaseSpeed(1.5*npc.getBaseSpeed)
      // The predicate only accepts exits at or below the bottom row, and the nearest of these to
      // the NPC is chosen.
      val targetPos = chooseOutsideExitPos(getScene, nearest(npc.getPosition)(_: Array[Vec2D]), {
        pos: Vec2D => pos.y >= getScene.getHeight-1
      })
      walkTo(targetPos)
      walkOff()
      // Resetting progress to 0 makes the room 0 instance the active one again next time.
      setGoldilocksProgress(0)
    }
  }

  /**
   * A room argument outside 0 to 2 throws a MatchError here and in the two matches below.
   */
  def startingPos = room match {
    case 0 => new Vec2D(getScene.getWidth/2, getScene.getHeight)
    case 1 => new Vec2D(4.5, 4.5)
    case 2 => new Vec2D(14.5, 5)
  }
  def startingDir = room match {
    case 0 => Direction.N
    case 1 => Direction.S
    case 2 => Direction.N
  }
  def positions = room match {
    // The last waypoint has y = -1.5, above the top edge, so the route ends off screen.
    case 0 => List(new Vec2D(10, 3.5),
                   new Vec2D(5, 3.5),
                   new Vec2D(5, 9),
                   new Vec2D(15.5, 7.5),
                   new Vec2D(14.5, 3.5),
                   new Vec2D(12.5, -1.5))
    case 1 => List(new Vec2D(4.5, 8.5),
                   new Vec2D(16, 8),
                   new Vec2D(16, 4),
                   new Vec2D(8.5, 4),
                   new Vec2D(5.5, 2.5),
                   new Vec2D(8.5, 1),
                   new Vec2D(8.5, -1.5))
    case 2 => List(new Vec2D(12.5, 5))
  }
}
