/*
 * Supplies portrait resource paths for quest NPC dialogue and a Delvin phone-call wrapper, mixable
 * only into AdvancedScript classes.
 */
package scripts.npcs

import scala.util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.misc.PhoneUtil
import scripts.story.misc.Story

trait QuestNPCDialogue extends Story with PhoneUtil {
  this: AdvancedScript[_] =>

  def delvinPortrait = "/dialogue/delvin.json"
  def princePortrait = "/dialogue/prince.json"
  def chairmanPortrait = "/dialogue/chairman.json"
  def guardPortrait = "/dialogue/guard.json"

  /**
   * Portrait path depends on delvinIdentified, e.g. "/dialogue/delvin.json:/unknown" until Delvin
   * is identified, then ":/default".
   */
  def delvinPhoneCall(code: => Unit @cpsParam[Unit, Unit]) =
    phoneCall(Some("delvin", delvinPortrait+":/"+(if (delvinIdentified) "default" else "unknown"))) {
      code
      // After the caller's continuation-passing code runs, the block yields true as its result to
      // phoneCall.
      true
    }

}
