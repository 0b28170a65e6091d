/*
 * Handles talking to this guard: with the player frozen, the guard turns to them and asks them to
 * join. On confirmation it starts the goldilocks quest and teleports them to the hidingSpot scene,
 * removing the NPC mobs there on arrival.
 */
package scripts.minigame

import scala.collection.JavaConversions.asScalaBuffer

import assets.Strings._
import net.bytten.inceptus.scripting.NPCEvent
import net.bytten.inceptus.util.IdUtils
import scripts.npcs.Guard

class GuardNPC extends Guard {
  override def behavior() {when { case e: NPCEvent.Interact =>
    withPlayerFrozen {
      turnToFace(getPlayerMob(true).getPosition())
      val d = guardD
      d.sayRef("encounters/bear-cottage:guard/recruit")
      if (confirm(get("encounters/bear-cottage:guard/recruitConfirm"))) {
        getQuest("goldilocks").start()
        d.sayRef("encounters/bear-cottage:guard/questStart")
        // The hiding spot is looked up as a child of the current scene's parent map, so it sits on
        // the same map.
        val mapId = IdUtils.parentMapId(getScene.id)
        val hidingSpot = IdUtils.childSceneId(mapId, "hidingSpot")
        // Once at the hiding spot, clear every NPC out of the new scene
        teleport(hidingSpot, null, scene => {
          for (mob <- scene.getMobs()) {
            mob match {
              case m: net.bytten.inceptus.model.mob.NPCMob => {
                scene.removeMob(m.id)
              }
              case _ =>
            }
          }
        })
      } else cpsPass
    }
  }}
}
