/*
 * Spawns random townsfolk into the scene: a few standing NPCs at the start, then occasional
 * passers-by checked every frame, forever. No spawning happens while a mob named delvin, lance or
 * parent is present. When the biome flags glitched NPCs, none are placed at the start and
 * passers-by run instead of walk.
 */
package scripts

import java.util.Random

import net.bytten.inceptus
import inceptus.model.{Scene}
import inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedScript
import scala.collection.JavaConversions._

import scripts.npcs.RandomTownNPC
import scripts.story.misc.Story

class TownNPCGeneratorScript extends AdvancedScript[Scene] with Story {
  def canSpawnNPCs =
    findMob("delvin").isEmpty &&
    findMob("lance").isEmpty &&
    findMob("parent").isEmpty

  /**
   * Reads the biome's glitchNPCs setting, which is false when absent.
   */
  def glitched =
    getScene.getPrimaryBiome.config.getBoolean("glitchNPCs", false)

  def run() = {
    val r = new Random
    if (canSpawnNPCs && !glitched) {
      // nextInt(4)-1 yields -1 to 2, so zero to two NPCs are placed; rolls of 0 or 1 give an empty
      // range.
      for (i <- 0 until r.nextInt(4)-1)
        RandomTownNPC.createRandomNPC(r, getScene, RandomTownNPC.BEHAVIOR_STOPPED)
    }
    while (true) {
      // Roughly one frame in 512 tries a spawn, and only while fewer than five NPCMob instances
      // exist.
      if (r.nextInt(512) == 0 && countNPCs() < 5 && canSpawnNPCs)
        RandomTownNPC.createRandomNPC(r, getScene, if (!glitched)
          RandomTownNPC.BEHAVIOR_WALKTHROUGH
        else
          RandomTownNPC.BEHAVIOR_RUNTHROUGH)
      nextFrame()
    }
  }
  def countNPCs(): Int = {
    var count = 0
    for (mob <- getScene.getMobs) mob match {
      case _:NPCMob => count += 1
      case _ =>
    }
    count
  }
}
