/* Stand-in for the engine's player mob. */
package net.bytten.inceptus.model.mob

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")
}
