/* Stand-in for the engine's potion puddle, written from the scripts' calls: a puddle of a potion
 * lying in the scene (what it does to those who step in it is not simulated). */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.TunicPotion

class PotionPuddleMob(id: String, potion: TunicPotion, permanent: Boolean, fromPlayer: Boolean)
  extends Mob(id) {
  tags.add("puddle")
}
