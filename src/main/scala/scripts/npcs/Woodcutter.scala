/*
 * Sets up a directional woodcutter NPC with its sprite sheet. On interaction it faces the player,
 * gives an axe after an intro line if the inventory lacks one, then plays the main dialogue and
 * starts the woodcutter quest.
 */
package scripts.npcs

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.scripting.{NPCScript,NPCEvent}

class Woodcutter extends NPCScript {
  def initNPC() {
    npc.setDirectional(true)
    npc.setTags("woodcutter")
    sprite.setSheetName("npcs/woodcutter")
    sprite.setAnimationSlowness(4)
  }

  def behavior() {
    val d = dialogue
    when { case _: NPCEvent.Interact => {
      turnToFace(getPlayerMob(true).getPosition)
      val axe = ItemRegistry.generate("AXE")
      // Only hand out an axe if the player doesn't already carry one
      (if (!getInventory.contains(axe))
        d.sayRef("encounters/woodcutter:intro") flatMap { _ =>
          givePlayer(axe)
        }
      else cpsPass) flatMap { _ =>
        // Both branches of the if feed this continuation, so the main dialogue and quest start
        // follow whether or not an axe was given.
        d.sayRef("encounters/woodcutter:dialogue") map { _ =>
          getQuest("woodcutter").start
        }
      }
    } }

  }
}
