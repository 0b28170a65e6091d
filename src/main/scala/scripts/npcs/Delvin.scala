/*
 * Mixin that gives an NPC script Delvin's portrait, taken from delvinPortrait, and on interaction
 * opens a dialogue with it that says Delvin's default story line.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._
import scripts.misc.PhoneUtil
import scripts.story.misc.Story

trait Delvin extends CallableNPCCommon with Story with PhoneUtil with QuestNPCDialogue { self: AdvancedScript[_] =>
  
  override def portrait = delvinPortrait

  override def interact(): Unit @cpsParam[Unit, Unit] = {
    val delvin = dialogue(portrait)
    delvin.sayRef("story/delvin:default")
  }
  
}
