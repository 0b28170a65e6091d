/* Stand-in for the engine's bat enemies (the plain and the glitched one): evil mobs with no
 * behaviour of their own here. */
package net.bytten.inceptus.model.mob

class BatMob(id: String) extends Mob(id) {
  tags.add("bat")
  alignment = Mob.Alignment.EVIL
}

class GlitchBatMob(id: String) extends BatMob(id)
