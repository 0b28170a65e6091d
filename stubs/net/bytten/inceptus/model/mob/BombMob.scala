/* Stand-in for the engine's bomb, written from the scripts' calls: a lit bomb lying in the scene. */
package net.bytten.inceptus.model.mob

class BombMob(id: String) extends Mob(id) {
  tags.add("bomb")
}
