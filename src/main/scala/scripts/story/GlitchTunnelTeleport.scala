/*
 * Teleports into a per-world tunnel map at the scene named by the optional second argument, while
 * deferring the world's glitch-city and palace maps. The tunnel map itself is not in the deferred
 * list. The chosen scene id is printed, then returned as a Left.
 */
package scripts.story

import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.util.IdUtils
import scripts.GenerateTeleportScript

class GlitchTunnelTeleport extends GenerateTeleportScript {
  def tunnelName = arg[String](0)
  /**
   * Args ("t1") give "entry"; args ("t1", "exit") give "exit".
   */
  def redirName = if (getArgs.length > 1) arg[String](1) else "entry"

  def mapId = {
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-" + tunnelName
  }
  def cityMapId = {
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-glitchcity"
  }
  def palaceMapId = {
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-palace"
  }

  def exitRedirect = IdUtils.childSceneId(
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-" + tunnelName,
    "tunnelExit")
  def cityExitRedirect = IdUtils.childSceneId(cityMapId, tunnelName+"Entry")

  override def deferredBlueprints =
    cityBlueprint :: palaceBlueprint :: Nil

  def cityBlueprint = {
    // City and palace share the player's potion seed, so both are seeded alike.
    TMXMapGenerator.deferBlueprint(
      cityMapId, "/tmx/maps/glitchcity.json", Array(),
      getPlayerData.getTunicPotionSeed)
  }

  def palaceBlueprint = {
    TMXMapGenerator.deferBlueprint(
      palaceMapId, "/tmx/maps/palace.json", Array(),
      getPlayerData.getTunicPotionSeed)
  }

  override def teleportTarget = {
    val result = IdUtils.childSceneId(mapId, redirName)
    println(result)
    Left(result)
  }
}
