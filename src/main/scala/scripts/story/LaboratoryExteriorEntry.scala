/*
 * Waits, checking once per frame, until a player mob stands on either of the two tiles west of the
 * attached block, then calls onTouch once and ends. onTouch plays a two-line Paige dialogue only
 * in chapter 7, while Paige exists, Maxwell is unsaved and its own flag is unset.
 */
package scripts.story

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript

class LaboratoryExteriorEntry
extends AdvancedScript[Block]
with misc.Story
with misc.NPCUtil {

  override def run() = {
    val ipos = getAttachedToPosition.floor
    var touched = false
    while (!touched) {
      // Triggered by a player on either of the two tiles west of this block
      for (pm <- getPlayerMobs) {
        val pmPos = pm.getPosition.floor
        // Compares floored positions, e.g. a block at (10,5) triggers for a player at (9,5) or
        // (8,5).
        if (pmPos == ipos.add(-1,0) || pmPos == ipos.add(-2,0))
          touched = true
      }
      nextFrame
    }
    onTouch
  }

  def onTouch(): Unit @cpsParam[Unit,Unit] = {
    if (!questFlag("maxwellSaved") && findMob("paige").isDefined &&
        !questFlag("paigeLaboratoryExteriorDialogue") && chapter == 7) {
      withWorldFrozen {
        val d = dialogue("/dialogue/paige.json")
        d.emoteSayRef("thinking", "story/laboratory:exterior/paige_nextDungeon")
        d.emoteSayRef("concerned", "story/laboratory:exterior/paige_myPenpal")
        // Setting this flag keeps the dialogue from playing again on later runs.
        setQuestFlag("paigeLaboratoryExteriorDialogue", true)
      }
    }
  }
}
