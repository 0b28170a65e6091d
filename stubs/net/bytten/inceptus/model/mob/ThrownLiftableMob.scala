/* Stand-in for the engine's thrown liftable things (blocks a boss throws): they fly by velocity and
 * gravity; on landing a placing one becomes a liftable block there, and the mob is gone. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.{Direction, Vec2D}

/** A liftable block: its tile index and look. */
class LiftableBlock(val index: Int, val appearance: net.bytten.inceptus.model.BlockAppearance)

/** A block or a lit bomb (LiftableObject.BOMB), thrown: in that direction it flies at the thrown
 * speed (none for Direction.O); a bomb lands as a lit bomb. */
class ThrownLiftableMob(mobId: String, val obj: Any, dir: Direction) extends Mob(mobId) {
  tags.add("thrown")
  if (dir != null) velocity = dir.toVec2D.multiply(ThrownLiftableMob.Speed)
  def block: LiftableBlock = obj match { case b: LiftableBlock => b case _ => null }
  private var placeBlock = false
  def setPlaceBlock(b: Boolean): Unit = placeBlock = b
  /** Sets off in that direction at the thrown speed. */
  def setVectorDirection(v: Vec2D): Unit = velocity = v.multiply(ThrownLiftableMob.Speed)

  override def tick(): Unit = {
    super.tick()
    val p = position
    if (scene != null && (z <= 0 || p.x < 0 || p.y < 0 || p.x >= scene.width || p.y >= scene.height)) {
      if (obj == LiftableObject.BOMB && z <= 0) {
        val b = new BombMob(scene.makeMobId(), BombMob.Kind.BOMB)
        b.setPosition(p)
        b.setAlignment(alignment)
        scene.addMob(b)
      }
      if (placeBlock && z <= 0 && p.x >= 0 && p.y >= 0 && p.x < scene.width && p.y < scene.height)
        scene.getBlock(p.x.toInt, p.y.toInt).reset(block.index)
      scene.removeMob(id)
    }
  }
}

object ThrownLiftableMob {
  val Speed = 0.3
}
