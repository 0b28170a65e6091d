/* Stand-in for the engine's bomb, written from the scripts' calls: a lit bomb lying in the scene;
 * when its fuse (2 s) has burnt it is gone and an explosion is where it was, at its height. */
package net.bytten.inceptus.model.mob

class BombMob(id: String) extends Mob(id) {
  tags.add("bomb")
  private var fuse = 120

  override def tick(): Unit = {
    super.tick()
    fuse -= 1
    if (fuse == 0 && scene != null) {
      val s = scene
      s.removeMob(id)
      val e = new ExplosionMob(s.makeMobId())
      e.setPosition(position)
      e.setZ(z)
      s.addMob(e)
    }
  }
}
