/* Stand-in for the engine's particle effect (dust, debris): a mob that shows and does nothing. */
package net.bytten.inceptus.model.mob

class ParticleEffectMob(id: String, kind: Int) extends Mob(id) {
  tags.add("particles")
}
