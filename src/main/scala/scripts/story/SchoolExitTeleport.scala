/*
 * Teleports to the west overworld's school-exit scene by id, with its own fade colours.
 */
package scripts.story

import net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo
import scripts._

class SchoolExitTeleport extends TeleportScript {
  override def teleportTarget: Either[String, WarpInfo] =
    Left("scene:*-overworld-west:school-exit")

  fadeColor = 0x555
  fadeTextColor = 0
}
