/*
 * Skips already-looted blocks; otherwise runs the inherited loot drop, then marks the quest-scene
 * block with the same ID looted.
 */
package scripts

import net.bytten.inceptus.persist.Persist.Kind

import scala.util.continuations._

class RandomLootOnceScript extends RandomLootScript {
  override def run(): Unit @cpsParam[Unit, Unit] =
    if (getAttachedTo.isLooted) {
      // this spot has already been looted
    } else {
      super.run()
      getScene(Kind.QUEST).getBlock(getAttachedTo.id).setLooted(true)
    }
}
