/* Stand-in for the engine's bomb, written from the scripts' calls: a lit bomb lying in the scene;
 * when its fuse (2 s) has burnt it is gone and an explosion is where it was, at its height. A mine
 * goes off when a mob of another side comes within a tile; a kamikaze bomb runs on in its
 * direction and goes off at such a mob or at its fuse's end. */
package net.bytten.inceptus.model.mob

class BombMob(id: String) extends Mob(id) {
  tags.add("bomb")
  private var fuse = 120
  var kind: BombMob.Kind = BombMob.Kind.BOMB
  def this(id: String, kind: BombMob.Kind) = { this(id); this.kind = kind }

  private def enemyNear: Boolean = scene != null && {
    val it = scene.getMobs.iterator
    var near = false
    while (it.hasNext) { val m = it.next(); if (!(m eq this) && m.getAlignment != alignment &&
      !m.isInstanceOf[EffectMob] && m.getPosition.distanceTo(position) < 1) near = true }
    near
  }

  override def tick(): Unit = {
    super.tick()
    kind match {
      case BombMob.Kind.MINE => fuse = if (enemyNear) 0 else 2
      case BombMob.Kind.KAMIKAZE =>
        setPosition(position.add(facing.toVec2D.multiply(0.125)))
        if (enemyNear) fuse = 1
      case _ =>
    }
    fuse -= 1
    if (fuse <= 0 && scene != null) {
      val s = scene
      s.removeMob(id)
      val e = new ExplosionMob(s.makeMobId())
      e.setPosition(position)
      e.setZ(z)
      s.addMob(e)
    }
  }
}

object BombMob {
  type Kind = BombMobKind
  object Kind { val BOMB = BombMobKind.BOMB; val MINE = BombMobKind.MINE; val KAMIKAZE = BombMobKind.KAMIKAZE }
}
