/* Stand-in for the engine's bloodstain decal: a mob that only lies there (one of a few looks). */
package net.bytten.inceptus.model.mob

class BloodstainMob(id: String, val variant: Int) extends Mob(id) {
  tags.add("bloodstain")
}
