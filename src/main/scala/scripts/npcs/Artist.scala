/*
 * Gives a mixing script a fixed portrait and an interaction that shows one dialogue line.
 */
package scripts.npcs

import scala.util.continuations._

import net.bytten.inceptus.scripting.AdvancedScript

trait Artist extends CallableNPCCommon {
  this: AdvancedScript[_] =>

  def portrait = "/dialogue/jay.json"

  override def interact() = {
    // Written as def so that npcScript.get runs only after the isDefined check.
    def npc = npcScript.get.npc

    if (npcScript.isDefined)
      turnMobToFace(npc, getPlayerMob(true).getPosition)

    val artist = dialogue(portrait)
    artist.sayRef("encounters/devs:jay")

  }
}
