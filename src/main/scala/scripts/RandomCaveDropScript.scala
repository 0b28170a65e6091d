/*
 * After nextFrame(), takes the quest-scene block with the attached ID, drops its loot hook, resets
 * it to 110 and makes touching it run CaveGenerateTeleportScript.
 */
package scripts

import net.bytten.inceptus.generator.mapgen.DeferredBlueprint
import net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.{AdvancedScript, ScriptHook}
import net.bytten.inceptus.util.IdUtils

import scala.collection.JavaConversions._
import scala.util.continuations._

class RandomCaveDropScript extends AdvancedScript[Block] {
  def run(): Unit @cpsParam[Unit, Unit] = {
    nextFrame()
    val scene = getScene(Kind.QUEST)
    val blk = scene.getBlock(getAttachedTo.id)
    blk.setOnLoot(null)
    blk.reset(110)
    // Arguments 0 and 1 pass straight through to that script.
    blk.setOnPlayerTouch(
      new ScriptHook(blk, classOf[CaveGenerateTeleportScript],
        arg[DeferredBlueprint](0), arg[String](1)))
    // Only a scene without warp info is added as a usable warp under its parent map ID.
    if (scene.getMappingLinks.getWarpInfo == null) {
      val mapId = IdUtils.parentMapId(scene.id)
      getPlayerData.addUsableWarp(mapId, scene.id, new WarpInfo(null, false))
    }

    // The scene stays looted unless some PickupMob holds an important item, so a scene with no
    // pickups is marked looted.
    var fullyLooted = true
    getScene.getMobs.foreach {
      case pm: PickupMob =>
        if (pm.getItem.isImportant) fullyLooted = false
      case _ =>
    }
    if (fullyLooted) {
      getPlayerData.setLooted(getScene.id)
    }
  }
}
