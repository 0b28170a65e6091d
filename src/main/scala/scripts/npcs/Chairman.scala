/*
 * Mixin for NPC scripts that, on interaction, opens a dialogue with the chairman portrait and says
 * the chairman's default story line.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._

trait Chairman extends CallableNPCCommon { self: AdvancedScript[_] =>

  override def portrait = "/dialogue/chairman.json"

  override def interact(): Unit @cpsParam[Unit, Unit] = {
    val chairman = dialogue(portrait)
    chairman.sayRef("story/chairman:default")
  }

}
