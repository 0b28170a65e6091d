/* Stand-in for the engine's NPC mob. */
package net.bytten.inceptus.model.mob

class NPCMob(id: String) extends Mob(id) {
  private var portrait: String = null
  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p
}
