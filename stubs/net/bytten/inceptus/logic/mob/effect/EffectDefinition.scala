/* Stand-in for the engine's status effects: each is an id; the tunics and potions name theirs in
 * /data/tunicspotions.json, and an unknown id is an error. Nothing is simulated. */
package net.bytten.inceptus.logic.mob.effect

class EffectDefinition(val id: String) {
  def name: String = id
  override def toString: String = id
}

object EffectDefinition {
  def all: Seq[EffectDefinition] =
    Seq(HealingEffect, SpeedEffect, HallucinationEffect, CamouflageEffect, GrowthEffect, WeakPoisonEffect,
      WaterEffect)
  def get(id: String): EffectDefinition =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException("no such effect: " + id))
}

object HealingEffect extends EffectDefinition("healing")
object SpeedEffect extends EffectDefinition("speed")
object HallucinationEffect extends EffectDefinition("hallucination")
object CamouflageEffect extends EffectDefinition("camouflage")
object GrowthEffect extends EffectDefinition("growth")
object WeakPoisonEffect extends EffectDefinition("weak_poison")
/** Water does nothing. */
object WaterEffect extends EffectDefinition("water")
