/*
 * Sets up the palace exterior from a block script: it clears enemies, resets a nearby block while
 * keeping its loot hook, and, while the palace is closed and the palette isn't grayish, resets the
 * attached block. Guards spawn only when the chairman is alive and the inventory holds
 * MISSINGLASSES, and a one-time guard animation runs with the player frozen.
 */
package scripts.story

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.Scene.PaletteKind
import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}
import scala.util.continuations._
import net.bytten.gameutil.RandUtil._
import scripts.npcs.Guard
import scripts.story.misc.{NPCUtil, Story}
import scala.collection.JavaConversions._

class PalaceExterior extends AdvancedScript[Block] with Story with NPCUtil {
  def run(): Unit @cpsParam[Unit, Unit] = {
    clearEnemies

    // Reset the sewer block but keep its loot hook
    val sewer = getScene.getBlock(getAttachedToPosition.floor.add(4,-1))
    val loot = sewer.getOnLoot
    sewer.reset(80)
    sewer.setOnLoot(loot)

    if (!palaceOpen) {

      if (getScene.getPaletteKind != PaletteKind.GRAYISH) {
        getAttachedTo.reset("palace_ext_min+2")

        if (!chairmanDead && getInventory.contains("MISSINGLASSES")) {

          val mainGuard = spawnGuard(
            getAttachedToPosition.add(0, 1),
            "story/palace:exteriorGuard0")

          val floors = getFloorTiles(getScene)
          // The two extra guards draw independently from the floor tiles, so they may land on the
          // same tile.
          val r = getDeterministicRandom
          spawnGuard(uniformChoice(r, floors),
            "story/palace:exteriorGuard1")
          spawnGuard(uniformChoice(r, floors),
            "story/palace:exteriorGuard2")

          if (!questFlag("palaceGuardAnimDone")) {
            withPlayerFrozen {
              sleep(500)
              jumpAndWait(mainGuard)
              jumpAndWait(mainGuard)
              dialogue("/dialogue/guard.json")
                .sayRef("story/palace:exteriorGuardInitial")
              // The flag is set after the dialogue, so later runs still spawn guards but skip the
              // animation.
              setQuestFlag("palaceGuardAnimDone", true)
            }
          }

        }
      }

    }
  }

  /**
   * Returns the mob so the caller can animate it.
   */
  def spawnGuard(position: Vec2D, dialogueRef: String) = {
    val npc = new NPCMob(getScene.makeMobId())
    npc.setScript(new ScriptHook(npc, classOf[Guard], dialogueRef))
    npc.setPosition(position)
    turnMobToFace(npc, getAttachedToPosition)
    getScene.addMob(npc)
    npc
  }
}
