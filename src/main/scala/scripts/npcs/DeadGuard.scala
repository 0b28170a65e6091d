/*
 * Guard variant that keeps Guard's setup but uses sprite row 2 and only shows a description when
 * interacted with.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCEvent._

class DeadGuard extends Guard {

  override def initNPC() {
    super.initNPC()
    sprite.setSheetRow(2) 
  }
  
  override def behavior() {
    when {
      case _: Interact =>
        // A dialogueRef, when present, overrides the default dead-guard text.
        dialogue.sayRef(dialogueRef getOrElse "descriptions/palace:deadGuard")
    }
  }
  
}
