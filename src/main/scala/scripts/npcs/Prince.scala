/*
 * Picks the prince's lines from the cells intro quest flag and whether the player holds all eight
 * token items.
 */
package scripts.npcs

import util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Story

trait Prince extends CallableNPCCommon with Story {
  this: AdvancedScript[_] =>

  def portrait = "/dialogue/prince.json"

  def playerHasTokens: Boolean = {
    val inv = getInventory
    val tokens = List("BINOCULARS", "I_CHING", "IOU", "TROPHY", "PATENT",
                      "ERROR_LOG", "LIBRARIAN", "CRIME_FILE")
    // The return leaves playerHasTokens at the first missing token.
    tokens foreach { item => if (!inv.containsAny(item)) return false }
    true
  }

  def interact() = {
    val d = dialogue(portrait)
    // With the flag and every token, both hints play. With neither, only the default line plays.
    // cpsPass gives the skipped branches the CPS type.
    if (questFlag("cellsPrinceIntro"))
      d sayRef "story/palace:cells/prince_hint"
    else cpsPass
    if (playerHasTokens)
      d sayRef "story/prince:compassionHint"
    else if (!questFlag("cellsPrinceIntro"))
      d sayRef "story/prince:default"
    else cpsPass
  }
}
