/*
 * Defers generation of the current world's glitch-houses map and teleports to the child scene of
 * that map named by the first argument.
 */
package scripts.story

import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.util.IdUtils
import scripts.GenerateTeleportScript

/** Teleport to a glitch house. */
class GlitchHouseTeleport extends GenerateTeleportScript {

  def redirName = arg[String](0)

  override def deferredBlueprints =
    houseBlueprint :: Nil

  /**
   * A world normalized as "w1" gives "map:w1-glitchhouses".
   */
  def houseMapId = {
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-glitchhouses"
  }

  def houseBlueprint = {
    // The seed is fixed at 0L, unlike the tunnel maps' player seed.
    TMXMapGenerator.deferBlueprint(
      houseMapId, "/tmx/maps/glitch-houses.json", Array(), 0L)
  }

  override def teleportTarget = Left(IdUtils.childSceneId(houseMapId, redirName))
}
