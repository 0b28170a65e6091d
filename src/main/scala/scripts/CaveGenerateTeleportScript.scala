/*
 * Unlocks the nested_cave achievement when generating a teleport from inside a cave map, then
 * proceeds normally.
 */
package scripts

import net.bytten.inceptus.util.IdUtils
import platform.PlatformAPI

class CaveGenerateTeleportScript extends GenerateTeleportScript {
  override def run() = {
    val currentMap = IdUtils.parentMapId(getScene.id)
    if (currentMap.matches(".+-cave\\d+")) {
      PlatformAPI.setAchievement("nested_cave")
    }
    super.run()
  }
}
