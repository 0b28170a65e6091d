/* Stand-in for the engine's thrown liftable things (blocks a boss throws): they fly by velocity and
 * gravity; on landing a placing one becomes a liftable block there, and the mob is gone. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.{Direction, Vec2D}

/** A liftable block: its tile index and look. */
class LiftableBlock(val index: Int, val appearance: net.bytten.inceptus.model.BlockAppearance)

class ThrownLiftableMob(mobId: String, val block: LiftableBlock, dir: Direction) extends Mob(mobId) {
  tags.add("thrown")
  private var placeBlock = false
  def setPlaceBlock(b: Boolean): Unit = placeBlock = b
  /** Sets off in that direction at the thrown speed. */
  def setVectorDirection(v: Vec2D): Unit = velocity = v.multiply(ThrownLiftableMob.Speed)

  override def tick(): Unit = {
    super.tick()
    val p = position
    if (scene != null && (z <= 0 || p.x < 0 || p.y < 0 || p.x >= scene.width || p.y >= scene.height)) {
      if (placeBlock && z <= 0 && p.x >= 0 && p.y >= 0 && p.x < scene.width && p.y < scene.height)
        scene.getBlock(p.x.toInt, p.y.toInt).reset(block.index)
      scene.removeMob(id)
    }
  }
}

object ThrownLiftableMob {
  val Speed = 0.3
}
