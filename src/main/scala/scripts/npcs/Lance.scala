/*
 * Lance follows the player: each frame it closes to within 3 units and turns to face them, unless
 * there is no player or the scene has the player frozen. Interacting plays a default dialogue line
 * from its own dialogue file. A Halt message, sent as an NPCEvent.Message, stops this behaviour by
 * trapping the handler in an endless frame loop.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}

import scala.collection.JavaConversions
import scala.util.continuations._

object Lance {

  /**
   * Sealed, so the only messages are the cases declared in this object, currently just Halt.
   */
  sealed abstract class Message
  case object Halt extends Message

}

class Lance extends NPCScript {

  import Lance._

  override def npcDialogueConfig = Some("/dialogue/lance.json")

  override def initNPC() {
    npc.setDirectional(true)
    npc.setTags(JavaConversions.seqAsJavaList(List("lance")))
    sprite.setSheetName("npcs/lance")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(3)
  }

  override def behavior() {
    passively {
      if (getPlayerMob != null && !getScene.isPlayerFrozen) {
        // Walking only begins beyond 3 units, and walkToWithin stops at that same radius, so Lance
        // does not jitter in place.
        if (npc.getPosition.distanceTo(getPlayerMob.getPosition) > 3)
          walkToWithin(
            Option(getPlayerMob).fold(npc.getPosition)(_.getPosition),
            3)
        else
          cpsPass
        turnToFace(getPlayerMob.getPosition)
      } else cpsPass
    }
    when {
      case NPCEvent.Interact(pl) => {
        turnToFace(getPlayerMob.getPosition)
        val lanceD = npcDialogue()
        lanceD.sayRef("encounters/lance:default")
      }
      case NPCEvent.Message(Halt, sender) => {
        // Halted: idle from now on without ever finishing
        while (true)
          nextFrame()
      }
    }
  }
}
