/* Stand-in for the engine's status effect on a mob, written from the scripts' calls: its
 * definition and whether it runs out (as a potion's does). Nothing is simulated. */
package net.bytten.inceptus.model.mob.effect

import net.bytten.inceptus.logic.mob.effect.EffectDefinition

class ActiveEffect(val defn: EffectDefinition, val isTimeLimited: Boolean, val source: AnyRef) {
  override def toString: String = defn.id
}
