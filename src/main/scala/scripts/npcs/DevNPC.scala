/*
 * Scripted NPC that faces north with a tagged, animated sprite and, on each player interaction,
 * turns toward the player and speaks one dialogue entry.
 */
package scripts.npcs

import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}

class DevNPC extends NPCScript {
  def initNPC() {
    npc.setDirectional(true)
    npc.setDirectionFacing(Direction.N)
    npc.setTags(java.util.Arrays.asList("tom"))
    sprite.setSheetName("npcs/dev")
    sprite.setAnimationSlowness(5)
  }

  val enableMapErasure = false

  def behavior() {
    // Loaded once, before the handler is registered, so every interaction reuses this same
    // dialogue object.
    val d = dialogue("/dialogue/tom.json")

    when {
      case _: NPCEvent.Interact =>
        withPlayerFrozen {
          turnToFace(getPlayerMob(true).getPosition)
          d.sayRef("encounters/devs:tom/npc")
        }
    }
  }
}
