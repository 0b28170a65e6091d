/*
 * On init, drops a bloodstain, then removes its own NPC from the scene by id.
 */
package scripts.misc

import net.bytten.inceptus.scripting.NPCScript

class Bloodstain extends NPCScript {

  override def initNPC() {
    dropBloodstain()
    getScene.removeMob(npc.id)
  }

  override def behavior() {
  }
}
