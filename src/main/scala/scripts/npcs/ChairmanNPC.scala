/*
 * Chairman NPC: setup makes it directional on row 0 of the chairman sheet, and each Interact event
 * runs the Chairman mixin's dialogue.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCEvent._
import net.bytten.inceptus.scripting.NPCScript

class ChairmanNPC extends NPCScript with Chairman {

  override def initNPC() {
    val sprite = npc.getSpriter()
    npc.setDirectional(true)
    sprite.setSheetName("npcs/chairman")
    sprite.setSheetRow(0)  
  }
  
  override def behavior() {
    when {
      case _: Interact => interact()
    }
  }
}
