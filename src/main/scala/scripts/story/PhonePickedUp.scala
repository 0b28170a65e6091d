/*
 * An object script that waits one frame, then gives the player a newly generated item built from
 * startingSword, a value supplied by one of the mixed-in traits.
 */
package scripts.story

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam
import scripts.misc.PhoneUtil
import scripts.npcs.QuestNPCDialogue
import scripts.story.misc.Story

class PhonePickedUp extends AdvancedScript[GameObject] with Story
with PhoneUtil with QuestNPCDialogue {
  def run(): Unit @cpsParam[Unit, Unit] = {
    // Defers the gift to the following frame rather than the frame the script starts in.
    nextFrame()
    givePlayer(ItemRegistry.generate(startingSword))
  }
}
