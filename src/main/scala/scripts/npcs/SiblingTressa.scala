/*
 * Sibling at index 2; inBusiness is forced true, so every interaction plays the thanks line.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCEvent

class SiblingTressa extends AbstractSibling(2, "tressa") {

  override def inBusiness = true

  def behavior(): Unit = {
    when {
      case _: NPCEvent.Interact =>
        if (inBusiness) {
          dialogue.sayRef("encounters/siblings:tressaThanks")
        } else cpsPass
    }
  }

}
