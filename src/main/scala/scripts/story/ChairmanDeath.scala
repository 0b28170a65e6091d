/*
 * Mob script whose run only prints a fixed line to standard output.
 */
package scripts.story

import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Story

class ChairmanDeath extends AdvancedScript[Mob] with Story {
  override def run() = {
    println("Chairman boss death")
  }
}
