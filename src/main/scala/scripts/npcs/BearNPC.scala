/*
 * Stationary town NPC that uses ursine setup with a deterministic random source, drops no loot and
 * leaves its stopped position unchanged.
 */
package scripts.npcs

import java.util.Random

class BearNPC extends RandomTownNPC {
  override def behaviorMode = RandomTownNPC.BEHAVIOR_STOPPED
  override def initNPC() {
    initUrsineNPC(getDeterministicRandom) }
  override def allowLoot = false
  override def setStoppedPosition(r: Random) { }
  override def behavior() {
    super.behavior()
  }
}
