/* Stand-in for the engine's skeleton monster: an evil mob. */
package net.bytten.inceptus.model.mob

class SkeletonMob(id: String) extends Mob(id) {
  setAlignment(Mob.Alignment.EVIL)
}
