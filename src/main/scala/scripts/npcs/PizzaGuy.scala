/*
 * Sets up the pizza guy NPC's dialogue, facing, tag and sprite sheet, with no behaviour of its
 * own.
 */
package scripts.npcs

import scala.collection.JavaConversions._
import net.bytten.inceptus.scripting.NPCScript

class PizzaGuy extends NPCScript {
  override def npcDialogueConfig = Some("/dialogue/pizzaguy.json")
  
  override def initNPC() {
    npc.setDirectional(true)
    // setTags takes a Java list, so the Scala list is converted.
    npc.setTags(seqAsJavaList(List("pizzaguy")))
    sprite.setSheetName("npcs/pizzaguy")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(3)
  }

  /**
   * Empty, so this NPC reacts to no events.
   */
  override def behavior() {
  }
}
