/*
 * Plays memory 0: it places Lance at the center of the scene, runs two lines of dialogue, grants
 * him a power, switches his outfit by message, and closes with two more lines. Lance starts on
 * sprite sheet row 5, and only a SwitchOutfit message moves him to row 0, so the message must come
 * after startNPC.
 */
package scripts.story

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.scripting.NPCEvent.Message
import net.bytten.inceptus.scripting.NPCScript
import scala.util.continuations._
import scripts.story.Memory0.Lance.SwitchOutfit
import scripts.story.misc.{MemoryScript, Power}

object Memory0 {

  object Lance {
    case object SwitchOutfit
  }

  class Lance extends NPCScript {
    override def initNPC() {
      npc.setDirectional(true)
      npc.setTags(Array("lance"))
      sprite.setSheetName("npcs/lance")
      sprite.setSheetRow(5)
      sprite.setAnimationSlowness(3)
    }

    override def behavior() {
      when {
        // SwitchOutfit is the only message handled; cpsPass gives the case body the CPS type that
        // when expects.
        case Message(SwitchOutfit) =>
          sprite.setSheetRow(0)
          cpsPass()
      }
    }
  }

}

class Memory0 extends MemoryScript(0) with Power {

  def runMemory(): Unit @cpsParam[Unit, Unit] = {
    val aalennaD = dialogue("/dialogue/archangellenna.json", "cloaked")
    val lanceD = dialogue("/dialogue/lance.json")

    val lance = startNPC(classOf[Memory0.Lance])
    lance.setPosition(new Vec2D(getScene.getWidth/2, getScene.getHeight/2))

    sleep(1000)
    aalennaD.sayRef("story/memory0:aalenna_0")
    lanceD.sayRef("story/memory0:lance_0")

    // The power of fortitude falls onto Lance, who then wears his own outfit.
    grantPower(ItemRegistry.generate("POWER0"), lance)
    lance.sendMessage(SwitchOutfit)
    sleep(500)

    lanceD.sayRef("story/memory0:lance_1")
    aalennaD.sayRef("story/memory0:aalenna_1")
    sleep(1000)
  }
}
