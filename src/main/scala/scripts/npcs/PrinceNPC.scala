/*
 * Sets up a non-directional prince sprite tagged "prince". When the first script argument is
 * "cell", it plays a one-time intro with the player frozen, ending with a quest flag being set.
 * Any Interact event runs interact().
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCEvent._
import net.bytten.inceptus.scripting._
import scala.collection.JavaConversions._

class PrinceNPC extends NPCScript with Prince {
  def location = arg[String](0)

  def initNPC() {
    val sprite = npc.getSpriter
    npc.setDirectional(false)
    sprite.setSheetName("npcs/prince")
    sprite.setSheetRow(0)

    npc.setTags(Array("prince"))
  }

  def behavior() {
    val princeD = dialogue(portrait)

    if (location == "cell" && !questFlag("cellsPrinceIntro")) {
      initially {
        withPlayerFrozen {
          sleep(500)
          jumpAndWait()
          sleep(500)
          princeD.sayRef("story/palace:cells/prince_rescue")
          princeD.sayRef("story/palace:cells/prince_hint")
          // Once set, the check above is false on later runs, so the intro does not replay.
          setQuestFlag("cellsPrinceIntro", value = true)
        }
      }
    }

    // Talking to the prince runs the shared interaction
    when {
      case _: Interact => interact()
    }
  }
}
