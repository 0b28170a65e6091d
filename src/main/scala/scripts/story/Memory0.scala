package scripts.story

import net.bytten.inceptus.scripting.NPCEvent.Message
import net.bytten.inceptus.scripting.NPCScript
import scripts.story.Memory0.Lance.SwitchOutfit
import scripts.story.misc.{MemoryScript, Power}

object Memory0 {

  object Lance {
    /**
     * Message that tells Lance to change his sprite row.
     */
    case object SwitchOutfit
  }

  class Lance extends NPCScript {
    override def initNPC() {
      npc.setDirectional(true)
      npc.setTags(Array("lance"))
      sprite.setSheetName("npcs/lance")
      // Lance starts on sheet row 5, and a SwitchOutfit message moves him to row 0.
      sprite.setSheetRow(5)
      sprite.setAnimationSlowness(3)
    }

    override def behavior() {
      when {
        case Message(SwitchOutfit) =>
          sprite.setSheetRow(0)
          cpsPass()
      }
    }
  }

}

class Memory0 extends MemoryScript(0) with Power {
}
