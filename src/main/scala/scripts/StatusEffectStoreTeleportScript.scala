/*
 * Teleports into the map of the first deferred blueprint. It enters at entry1 once the find-tressa
 * quest is complete, and at entry0 before that.
 */
package scripts

import net.bytten.inceptus.util.IdUtils

class StatusEffectStoreTeleportScript extends GenerateTeleportScript {

  def findTressa = getQuest("find-tressa")
  
  override def teleportTarget = Left(IdUtils.childSceneId(
      deferredBlueprints(0).mapId, if (findTressa.isComplete) "entry1" else "entry0"))

}
