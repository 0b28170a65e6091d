/*
 * Helpers for placing NPCs at scene borders: sceneExits gathers edge tile centres, outside moves
 * one a tile off the map, and chooseOutsideExitPos chains them with a chooser such as a random
 * pick. Other helpers list tiles and check by id whether mobs remain in the scene.
 */
package scripts.story.misc

import java.util.Random

import net.bytten.gameutil.{RandUtil, Vec2D}
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.Scene

trait NPCUtil {

  /**
   * Visits the top and bottom rows, then the left and right columns, so each corner tile is passed
   * twice.
   */
  def forEdge(sc: Scene)(code: (Int,Int) => Unit) {
    for (x <- 0 until sc.getWidth) {
      for (y <- 0 until sc.getHeight by (sc.getHeight-1))
        code(x,y)
    }
    for (x <- 0 until sc.getWidth by (sc.getWidth-1)) {
      for (y <- 0 until sc.getHeight) {
        code(x,y)
      }
    }
  }

  def sceneExits(sc: Scene, filterFn: Vec2D => Boolean = { _ => true })
    : List[Vec2D] = {
    var result: List[Vec2D] = List[Vec2D]()
    forEdge(sc) { (x,y) =>
      val pos = new Vec2D(x+0.5,y+0.5)
      // Positions are tile centres and are prepended, so the list ends up in reverse visiting
      // order.
      if (sc.getBlock(x,y).isFloorMaybeScripted && filterFn(pos))
        result ::= pos
    }
    // No floor on the edge: fall back to any edge tile
    if (result.size == 0) {
      forEdge(sc) { (x,y) =>
        val pos = new Vec2D(x+0.5,y+0.5)
        // filterFn still applies here, so the result can be empty.
        if (filterFn(pos)) result ::= pos
      }
    }
    result
  }

  def outside(pos: Vec2D, sc: Scene) = {
    // x is checked before y, so a corner tile moves sideways; e.g. (0.5, 3.5) becomes (-0.5, 3.5),
    // while an interior position comes back unchanged.
    val c = pos.floor
    if (c.x == 0)
      new Vec2D(pos.x - 1, pos.y)
    else if (c.x == sc.getWidth - 1)
      new Vec2D(pos.x + 1, pos.y)
    else if (c.y == 0)
      new Vec2D(pos.x, pos.y - 1)
    else if (c.y == sc.getHeight - 1)
      new Vec2D(pos.x, pos.y + 1)
    else
      pos
  }

  /**
   * Returns null for an empty array; the strict < keeps the first of equally near positions.
   */
  def nearest(nearestTo: Vec2D)(positions: Array[Vec2D]): Vec2D = {
    var nearestPos: Vec2D = null
    var nearestDist: Double = Double.MaxValue
    for (position <- positions) {
      val dist = nearestTo.distanceTo(position)
      if (dist < nearestDist) {
        nearestDist = dist
        nearestPos = position
      }
    }
    nearestPos
  }

  def chooseOutsideExitPos(sc: Scene, choiceFn: Array[Vec2D] => Vec2D,
                           filterFn: Vec2D => Boolean): Vec2D = {
    outside(choiceFn(sceneExits(sc, filterFn).toArray), sc)
  }

  def chooseOutsideExitPos(sc: Scene, r: Random,
                           filterFn: Vec2D => Boolean = {_ => true }) : Vec2D =
    chooseOutsideExitPos(sc,
      { RandUtil.uniformChoice(r, _: Array[Vec2D]) }, filterFn)
  
  def getFloorTiles(sc: Scene) = {
    for {x <- 0 until sc.getWidth
         y <- 0 until sc.getHeight
         if sc.getBlock(x,y).isFloor
    } yield new Vec2D(x + 0.5, y + 0.5)
  }

  def getDirtTiles(sc: Scene) = {
    for {x <- 0 until sc.getWidth
         y <- 0 until sc.getHeight
         if sc.getBlock(x,y).getIndex == 0
    } yield new Vec2D(x + 0.5, y + 0.5)
  }

  def allAlive(sc: Scene, mobs: Seq[Mob]): Boolean = mobs match {
    // An empty list counts as all alive; a mob counts as alive while the scene still finds its id.
    case Seq() => true
    case Seq(x, xs @ _*) => sc.getMob(x.id) != null && allAlive(sc, xs)
  }

  def anyAlive(sc: Scene, mobs: Seq[Mob]): Boolean = mobs match {
    // An empty list gives false.
    case Seq() => false
    case Seq(x, xs @ _*) => sc.getMob(x.id) != null || anyAlive(sc, xs)
  }
}
