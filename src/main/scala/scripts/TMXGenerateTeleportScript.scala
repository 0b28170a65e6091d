/*
 * Defers one TMX-generated map and teleports to the scene id in the third argument. The map id is
 * the first argument with each "*" replaced by the current normalized world name, and the second
 * argument is passed to deferBlueprint with it.
 */
package scripts

import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo

class TMXGenerateTeleportScript extends GenerateTeleportScript {

  override def deferredBlueprints = {
    val mapId = arg[String](0).replace("*",
        getPlayerData().getCurrentNormalizedWorldName())
    val blueprint = TMXMapGenerator.deferBlueprint(mapId, arg[String](1),
        Array(), 0)
    List(blueprint)
  }

  override def teleportTarget: Either[String, WarpInfo] = Left(arg[String](2))

}
