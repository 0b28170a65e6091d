/*
 * Defines a directional bear NPC with fixed colours; when interacted with, it freezes the player,
 * faces them and picks its completed or not-started dialogue from goldilocksCaught.
 */
package scripts.minigame

import scripts.npcs.RandomTownNPC
import java.util.Random
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.story.misc.Story

class FatherBearNPC extends NPCScript with Story {
  def initNPC() {
    npc.setDirectional(true)

    sprite.setSheetName("npcs/random-ursine")
    sprite.setSheetRow(1)
    sprite.setAnimationSlowness(4)
    // A constant string's hash seeds Random, so the bear gets the same colours every time.
    sprite.setColors(RandomTownNPC.baseRandomBearColors(new Random("father2".hashCode)))
  }

  def behavior() {
    when {
      case x:NPCEvent.Interact => withPlayerFrozen {
        turnToFace(getPlayerMob(waitForIt = true).getPosition)
        if (goldilocksCaught) {
          dialogue.sayRef("encounters/bear-cottage:father/complete")
        } else {
          dialogue.sayRef("encounters/bear-cottage:father/notStarted")
        }
      }
    }
  }
}
