/*
 * Lance NPC for the palace: setup tags it "lance", uses row 4 of the lance sheet with slowed
 * animation, and interacting shows only the dead-lance description, with no portrait.
 */
package scripts.npcs

import scala.collection.JavaConversions._
import net.bytten.inceptus.scripting.NPCEvent._
import net.bytten.inceptus.scripting.NPCScript

class CryptLance extends NPCScript {
  
  override def initNPC() {
    npc.setDirectional(true)    
    npc.setTags(List("lance"))
    sprite.setSheetName("npcs/lance")
    sprite.setSheetRow(4)
    sprite.setAnimationSlowness(4)
  }
  override def behavior() {
    when {
      case _: Interact =>
        dialogue.sayRef("descriptions/palace:deadLance")
    }
  }  
}
