/*
 * Turns the NPC to face the player, if there is an NPC script, then plays Maxwell's concerned
 * interact line from his portrait's dialogue.
 */
package scripts.npcs

import util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript

trait Maxwell extends CallableNPCCommon {
  this: AdvancedScript[_] =>

  def portrait = "/dialogue/maxwell.json"

  def interact() = {
    // A def, so npcScript.get runs only inside the isDefined check.
    def npc = npcScript.get.npc
    // Face player
    if (npcScript.isDefined) turnMobToFace(npc,
                                           getPlayerMob(true).getPosition)
    
    defaultDialogue()
  }

  private def maxwellD = dialogue(portrait)
  private def lennaD = dialogue("/dialogue/lenna.json")

  def defaultDialogue() = maxwellD emoteSayRef ("concerned",
                                                "story/maxwell:interact")
}
