/* Stand-in for the engine's pickup: an item lying in (or falling onto) the scene. When the player
 * touches it on the ground it is picked up: "[pickup] ITEM", the item is the player's (a COIN is a
 * coin) and its after-picked-up hook starts. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.scripting.ScriptHook

class PickupMob(id: String, item: GameItem) extends Mob(id) {
  tags.add("pickup:" + item.id)
  private var onAfterPickedUp: ScriptHook = null
  var ignoreEvilMobs, fallFromSky, sparkle = false

  def getItem(): GameItem = item
  def setIgnoreEvilMobs(b: Boolean): Unit = ignoreEvilMobs = b
  def setFallFromSky(b: Boolean): Unit = fallFromSky = b
  def setSparkle(b: Boolean): Unit = sparkle = b
  def getOnAfterPickedUp: ScriptHook = onAfterPickedUp
  def setOnAfterPickedUp(h: ScriptHook): Unit = onAfterPickedUp = h

  /** A picked-up pickup is held, not gone: its hook still reads its item. */
  override def isGone: Boolean = false

  override def tick(): Unit = {
    super.tick()
    val player = if (scene == null) null else scene.getPlayerMob
    if (player != null && z <= 0.5 && player.getPosition.distanceTo(position) < 0.75) {
      val engine = scene.world.engine
      scene.removeMob(id)
      engine.print("pickup", item.id)
      val pd = engine.getPlayerData
      if (item.id == "COIN") pd.setCoins(pd.getCoins + 1) else pd.getInventory.give(item)
      if (onAfterPickedUp != null) onAfterPickedUp.startScript(scene.world, scene, player)
    }
  }
}
