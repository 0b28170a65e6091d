/*
 * Block script that opens the cheat menu, then yields cpsPass.
 */
package scripts

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.block.Block
import scripts.story.misc.Cheats

class CheatMenu extends AdvancedScript[Block] with Cheats { 
  def run() = {
    cheatMenu()
    cpsPass
  }
}
