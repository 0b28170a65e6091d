/* Stand-in for the engine's buff combos: a set of status effects given to a monster (a combo with
 * no effects gives none). Nothing is simulated: the effects are kept on the mob. */
package net.bytten.inceptus.logic.mob.effect

import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.effect.ActiveEffect

class Combo(val name: String, effects: Array[EffectDefinition]) {
  def this(name: String) = this(name, Array[EffectDefinition]())
  def applyTo(mob: Mob): Unit = for (e <- effects) mob.getEffects.add(new ActiveEffect(e, false, null))
  override def toString: String = effects.mkString("+")
}

object BuffCombos {
  /** One combo for each status effect. */
  def combos(): List[Combo] = EffectDefinition.all.map(e => new Combo(e.id, Array(e))).toList
}
