/*
 * Script attached to a block that, when run, clears the loot script from the block's quest-scene
 * copy, resets the block, and drops a pickup mob holding loot generated from the first argument.
 * Important loot also marks the scene unlooted and goes into the quest scene; other loot goes into
 * the ordinary scene. Subclasses can override the loot choice, pickup tweaks and drop position.
 */
package scripts
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._

class DropLootScript extends AdvancedScript[Block] {

  protected def clearScript(blk: Block) {
    blk.setOnLoot(null)
  }

  protected def modifyPickup(pickup: PickupMob) {
    pickup.setIgnoreEvilMobs(true)
    pickup.setShadow(true)
    pickup.setZ(0.25)
  }

  protected def modifyPickupLocalScene(pickup: PickupMob) {}

  def chooseLoot() = ItemRegistry.generate(this.arg[String] (0))

  override def run() = {
    val ind = this.getAttachedTo.getIndex
    clearScript(this.getScene(Kind.QUEST).getBlock(this.getAttachedTo.id))
    this.getAttachedTo.reset(ind)

    val loot = chooseLoot()
    // A null result from the generator drops nothing.
    if (loot != null) {
      val mob = new PickupMob(this.getScene.makeMobId(), loot)
      mob.setPosition(dropPosition)
      modifyPickup(mob)

      if (loot.isImportant)
        this.getPlayerData.setUnlooted(this.getScene.id)
      this.getPlayerData
          .addDroppedLoot(loot.id, this.getScene.id)
      this.getScene(if (loot.isImportant) Kind.QUEST else Kind.SCENE)
          .addMob(mob)
      modifyPickupLocalScene(this.getScene.getMob(mob.id).asInstanceOf[PickupMob])
    }
  }

  def dropPosition = getAttachedToPosition
}
