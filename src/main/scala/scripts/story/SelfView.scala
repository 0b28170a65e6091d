/*
 * Plays a two-line exchange: the default dialogue says the first computer line, then Lenna's
 * dialogue answers with a shocked emote.
 */
package scripts.story

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript

class SelfView extends AdvancedScript[GameObject] {
  override def run() = {
    val d = dialogue
    val lennaD = dialogue("/dialogue/lenna.json")

    d.sayRef("encounters/devs:computer/0")
    lennaD.emoteSayRef("shocked", "encounters/devs:computer/1")
  }
}
