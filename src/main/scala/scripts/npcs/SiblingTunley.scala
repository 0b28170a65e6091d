/*
 * Sibling at index 1; each interaction freezes the player, then thanks or introduces depending on
 * inBusiness.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCEvent

class SiblingTunley extends AbstractSibling(1, "tunley") {

  def behavior(): Unit = {
    when {
      case _: NPCEvent.Interact =>
        withPlayerFrozen {
          if (inBusiness) thankForFindingTressa() else introduceBrothers()
        }
    }
  }

}
