/*
 * Sets up a directional NPC using the maxwell sheet, at 1.75 times its base speed, with no
 * behavior.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCScript

class ProfessorMaxwell extends NPCScript {
  override def initNPC() {
    npc.setDirectional(true)
    npc.setBaseSpeed(npc.getBaseSpeed * 1.75)
    sprite.setSheetName("npcs/maxwell")
    sprite.setSheetRow(0)
  }

  override def behavior() {
  }
}
