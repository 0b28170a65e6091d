/* Stand-in for the engine's buff combos: a set of status effects given to a monster (a null effect
 * gives none). Nothing is simulated: the effects are kept on the mob. */
package net.bytten.inceptus.logic.mob.effect

import net.bytten.inceptus.model.mob.Mob

class Combo(effects: EffectDefinition*) {
  def applyTo(mob: Mob): Unit = for (e <- effects if e != null) mob.getEffects.add(e)
  override def toString: String = effects.filter(_ != null).mkString("+")
}

object BuffCombos {
  /** One combo for each status effect. */
  def combos(): List[Combo] = EffectDefinition.all.map(e => new Combo(e)).toList
}
