/*
 * Scripts an NPC that, when the inventory lacks a hammer, freezes the world to walk up to the
 * player, hand one over and walk back. Every interaction replays a fixed dialogue line.
 */
package scripts.story

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}

class Hammy extends NPCScript {

  override def initNPC(): Unit = {
    sprite.setSheetName("npcs/hammy")
    sprite.setAnimationSlowness(3)
  }

  override def behavior(): Unit = {
    import NPCEvent._

    val d = dialogue
    if (!getInventory.containsAny("HAMMER")) {
      // First meeting: walk up to the player, hand over a hammer, then return to the original spot
      initially {
        withWorldFrozen {
          d.sayRef("encounters/hammy:intro")
          // Position and facing are saved before the walk, so the NPC can be restored afterwards.
          val origPos = npc.getPosition
          val origDir = npc.getDirectionFacing
          walkToWithin(getPlayerMob.getPosition, 1.5)
          turnPlayerToFace(npc.getPosition)
          d.sayRef("encounters/hammy:giveHammer")
          givePlayer(ItemRegistry.generate("HAMMER"))
          walkTo(origPos)
          npc.setDirectionFacing(origDir)
        }
      }
    }
    // This handler is registered whether or not the hammer branch ran.
    when {
      case Interact(_,_,_) =>
        d.sayRef("encounters/hammy:repeatedDialogue")
    }
  }

}
