/*
 * An idle, soulless NPC that does not block, uses row 3 of the arrow sheet, animates regardless
 * and is tagged "permafire".
 */
package scripts.misc

import net.bytten.inceptus.scripting.NPCScript

class Permafire extends NPCScript {

  def initNPC() {
    sprite.setSheetName("arrow")
    sprite.setSheetRow(3)
    sprite.setAnimationSlowness(1)
    npc.setAnimateRegardless(true)
    npc.setBlocking(false)
    npc.setHasSoul(false)
    npc.getTags.add("permafire")
  }

  def behavior() {}

}
