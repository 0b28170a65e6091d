/*
 * Searching this bookcase once hands the player a random lost library book that has not yet been
 * dropped; afterwards, or when none remain, it reports being empty.
 */
package scripts

import net.bytten.gameutil.RandUtil
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.AdvancedScript

class BookcaseOfStolenBooks extends AdvancedScript[Block] { 
  override def run() = {
    val blk = getAttachedTo
    if (blk.isLooted) {
      showText("Despite appearances, this bookcase is empty.")
    } else {
      val undropped = getPlayerData.getLibraryBooks.getUndroppedLostBooks
      if (undropped.size > 0) {
        // Picks uniformly among the undropped books, using the script's deterministic random
        // source.
        val book = RandUtil.uniformChoice(getDeterministicRandom, undropped)
        getPlayerData.getLibraryBooks.setDropped(book, true)
        showText("Hey! There's a library book here!")
        givePlayer(book.asItem)
        // The looted flag is set through the quest-persisted scene, looked up by the attached
        // block's id.
        getScene(Persist.Kind.QUEST).getBlock(blk.id).setLooted(true)
      } else {
        showText("Despite appearances, this bookcase is empty.")
      }
    }
  }
}
