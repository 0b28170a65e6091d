/*
 * Sets up a glitched townsperson with a random sprite row and random human colours. Each frame it
 * turns to face the player and walks toward them until the spokeToGlitchHusband flag is true. When
 * the player interacts, it picks one of three dialogue lines from the player's glitchiness and
 * that flag.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}

import scala.util.continuations._
import scripts.story.misc.Story

class GlitchWife extends NPCScript with Story {

  def initNPC() = {
    val r = new java.util.Random()
    npc.setDirectional(true)
    sprite.setSheetName("npcs/random")
    // nextInt(2) returns 0 or 1, so only the first two rows of the sheet are used.
    sprite.setSheetRow(r.nextInt(2))
    sprite.setColors(RandomTownNPC.randomHumanColors(r))
    npc.setBaseSpeed(0.0625)
    npc.setGlitched(true)
  }

  def behavior() = {
    passively {
      nextFrame()
      turnToFace(getPlayerMob(true).getPosition)
      if (spokeToGlitchHusband)
        ()
      else {
        val displ = getPlayerMob(true).getPosition.subtract(
            npc.getPosition)
        // Stops once within 1.5 units, so it halts beside the player instead of pushing into them.
        if (displ.magnitude > 1.5) {
          stepMob(npc, displ.unit)
          cpsPass
        } else
          ()
      }
    }

    when {
      case NPCEvent.Interact(pl) => {
        // A glitchiness of zero takes precedence, so the husband flag is checked only when the
        // player is glitched.
        if (getPlayerMob.getGlitchiness() == 0)
          dialogue.sayRef("encounters/glitchcity:wife/glitched")
        else if (spokeToGlitchHusband)
          dialogue.sayRef("encounters/glitchcity:wife/thanks")
        else
          dialogue.sayRef("encounters/glitchcity:wife/request")
      }
    }
  }
}
