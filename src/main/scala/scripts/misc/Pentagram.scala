/*
 * An idle pentagram that does not block and is drawn with render order -1.
 */
package scripts.misc

import net.bytten.inceptus.scripting.NPCScript

class Pentagram extends NPCScript {

  def initNPC() {
    sprite.setSheetRow(0)
    sprite.setSheetName("pentagram")
    npc.setRenderOrder(-1)
    npc.setBlocking(false)
  }

  def behavior() {}

}
