/* Stand-in for the engine's monster buff combos, filled from /data/buffcombos.json (a list of
 * effect id lists): a combo puts its effects on a mob. */
package net.bytten.inceptus.logic.mob.effect

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.effect.ActiveEffect
import net.bytten.json.JSON

class Combo(val name: String, val effects: Array[EffectDefinition]) {
  def applyTo(mob: Mob): Unit = for (e <- effects) mob.getEffects.add(new ActiveEffect(e, false, null))
}

object BuffCombos {
  def combos: List[Combo] =
    Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/buffcombos.json").asList.asScala.toList
      .map(c => new Combo(null, c.asList.asScala.map(e => EffectDefinition.get(e.asString)).toArray))
}
