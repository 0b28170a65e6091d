/*
 * Bear NPC whose interaction plays an intro dialogue and records the metAyala quest flag.
 */
package scripts.npcs

import java.util.Random

import net.bytten.inceptus.scripting.NPCEvent

class RupertsWife extends BearNPC {

  /**
   * Row 0 and the fixed-seed colors below keep her look the same rather than random.
   */
  override def randomUrsineSheetRow(r: Random) = 0
  override def randomBearColors(r: Random) = {
    // Fixed seed, so her colors are the same every time
    super.randomBearColors(new Random(0))
  }

  override
  def initNPC() = {
    super.initNPC()
  }

  override def behavior(): Unit = {
    when {
      case _: NPCEvent.Interact =>
        dialogue.sayRef("story/ayala:intro")
        setQuestFlag("metAyala", true)
    }
  }

}
