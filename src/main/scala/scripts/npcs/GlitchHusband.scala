/*
 * Sets up an NPC with a random human colour scheme and a slow base speed, then answers each
 * interaction with one of three dialogue branches chosen by the player's glitchiness and a quest
 * flag.
 */
package scripts.npcs

import collection.JavaConversions._

import net.bytten.inceptus.scripting
import scripting.NPCEvent._
import scripting.NPCScript
import scripts.story.misc.Story

class GlitchHusband extends NPCScript with Story {

  def initNPC() {
    val r = new java.util.Random()

    npc.setDirectional(true)
    sprite.setSheetName("npcs/glitchhusband")
    sprite.setSheetRow(0)
    sprite.setColors(
      RandomTownNPC.randomHumanColors(r))
    sprite.setAnimationSlowness(5)

    npc.setBaseSpeed(0.0625)
  }

  def behavior() {

    when {
      case Interact(who) =>
        val d = dialogue
        // Glitchiness is checked first, so a glitched player never sets the flag; the first
        // unglitched talk thanks, sets the flag, pauses, then hints, and every later talk goes
        // straight to the hint.
        if (getPlayerMob.getGlitchiness != 0)
          d.sayRef("encounters/glitchcity:husband/glitched")
        else if (spokeToGlitchHusband)
          d.sayRef("encounters/glitchcity:husband/hint")
        else {
          d.sayRef("encounters/glitchcity:husband/thanks")
          setQuestFlag("spokeToGlitchHusband", true)
          sleep(500)
          d.sayRef("encounters/glitchcity:husband/hint")
        }

    }
  }
}
