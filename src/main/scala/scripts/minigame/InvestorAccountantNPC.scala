/*
 * Gives the investor accountant NPC its look, and starts its behavior by making interaction run
 * the InvestorAccountant script.
 */
package scripts.minigame

import scala.util.continuations._

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.view.Pindxed
import scripts.story.misc.Story

class InvestorAccountantNPC
      extends NPCScript with Story {

  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/investor")
    sprite.setSheetRow(1)
    sprite.setColors(new Pindxed(0,0x111,0x504,0x555))

    sprite.setAnimationSlowness(4)
  }

  def behavior() {
    initially {
      // The hook is set one frame after behavior starts, through nextFrame, not straight away when
      // initially runs.
      nextFrame map { _=>
        npc.setOnInteract(new ScriptHook(npc, classOf[InvestorAccountant]))
      }
    }
  }

}
