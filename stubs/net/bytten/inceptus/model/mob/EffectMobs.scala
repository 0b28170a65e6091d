/* Stand-in for the engine's effect mobs (particles, explosions, floating hearts): nothing is drawn,
 * so each is a mob that is in the scene for a moment and then gone. */
package net.bytten.inceptus.model.mob

/** A mob that removes itself after that many frames. */
abstract class EffectMob(id: String, frames: Int) extends Mob(id) {
  private var left = frames
  override def tick(): Unit = {
    super.tick()
    left -= 1
    if (left <= 0 && scene != null) scene.removeMob(id)
  }
}

/** A particle effect of the given kind (an index into the engine's effects). */
class ParticleEffectMob(id: String, val kind: Int) extends EffectMob(id, 30) {
  tags.add("particles")
}

/** The cloud a dying boss gives off. */
class DeathCloudMob(id: String) extends EffectMob(id, 30) {
  tags.add("deathcloud")
}

class ExplosionMob(id: String) extends EffectMob(id, 30) {
  tags.add("explosion")
  private var kind = ExplosionMob.Kind.NORMAL
  /** A plain blast, or a line of blasts across the scene (CROSS_H) or down it (CROSS_V). */
  def setKind(k: ExplosionMob.Kind.Value): Unit = kind = k
}

object ExplosionMob {
  object Kind extends Enumeration { val NORMAL, CROSS_H, CROSS_V = Value }
}

class FloatyHeartMob(id: String) extends EffectMob(id, 60) {
  tags.add("heart")
}

/** What a mob can hold up besides items. */
object LiftableObject extends Enumeration {
  val PIZZABOX, BOMB = Value
}
