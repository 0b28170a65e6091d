/*
 * Opens one dialogue and says each script argument in it as a line, in argument order; with no
 * arguments nothing is said.
 */
package scripts

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.mob.NPCMob

class NPCDialogScript extends AdvancedScript[NPCMob] {

  override def run() = {
    val d = dialogue()
    cpsIterable(0 until args.length) cforeach { i =>
      d.say(arg[String](i))
    }
  }

}
