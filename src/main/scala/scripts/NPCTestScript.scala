/*
 * Test NPC: the initial block overlays text after sleep(1000), and the passive block overlays text
 * after sleep(5000).
 */
package scripts

import net.bytten.inceptus.scripting.NPCScript

class NPCTestScript extends NPCScript {
  def initNPC() {

  }

  def behavior(): Unit = {
    initially {
      sleep(1000)
      overlayText("Initial text")
    }
    passively {
      sleep(5000)
      overlayText("Passive text")
    }
  }
}
