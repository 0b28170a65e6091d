/* Stand-in for the engine's pickup: an item lying in the scene; picking it up gives the item
 * and starts its after-picked-up hook. When the player touches it on the ground it is picked up:
 * "[pickup] ITEM", the item is the player's (a COIN is a coin). */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.scripting.ScriptHook

class PickupMob(id: String, val item: GameItem) extends Mob(id) {
  tags.add("pickup:" + item.id)
  private var canBePickedUp = true
  private var onAfterPickedUp: ScriptHook = null
  var ignoreEvilMobs, fallFromSky = false
  def setSparkle(b: Boolean): Unit = {}
  /** Shown as another item (a trick: it looks like that item); nothing is drawn here. */
  var spriteItem: GameItem = null
  def setSpriteItem(i: GameItem): Unit = spriteItem = i
  /** Not turned into other loot by the wealth effects. */
  var resistWealth = false
  def setResistWealth(b: Boolean): Unit = resistWealth = b
  def setCanBePickedUp(b: Boolean): Unit = canBePickedUp = b
  def setIgnoreEvilMobs(b: Boolean): Unit = ignoreEvilMobs = b
  def setFallFromSky(b: Boolean): Unit = fallFromSky = b
  def getItem(): GameItem = item

  /** A picked-up pickup is held, not gone: its hook still reads its item. */
  override def isGone: Boolean = false

  override def tick(): Unit = {
    super.tick()
    val player = if (scene == null) null else scene.getPlayerMob
    if (canBePickedUp && player != null && z <= 0.5 && player.getPosition.distanceTo(position) < 0.75) {
      val engine = scene.world.engine
      scene.removeMob(this)
      engine.print("pickup", item.id)
      val pd = engine.getPlayerData
      if (item.id == "COIN") pd.setCoins(pd.getCoins + 1) else pd.getInventory.give(item)
      if (onAfterPickedUp != null) onAfterPickedUp.startScript(scene.world, scene, player)
    }
  }
  def getOnAfterPickedUp: ScriptHook = onAfterPickedUp
  def setOnAfterPickedUp(h: ScriptHook): Unit = onAfterPickedUp = h
}
