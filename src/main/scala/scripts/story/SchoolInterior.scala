/*
 * On entering, points the player's mapped scene at the west overworld's school exit, following any
 * redirects, and closes the south link. On a first visit, it shows the movement tutorial if the
 * player hasn't moved within three seconds.
 */
package scripts.story

import net.bytten.gameutil.Direction
import net.bytten.inceptus.logic.layer.menu.MovementTutorialLayer
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.util.IdUtils
import scripts.story.misc.Story

class SchoolInterior extends AdvancedScript[GameObject] with Story {

  def run() = {

    // OVERRIDE: figure out what the west overworld map says the exit
    // of the school should be
    val redirectId = "scene:"+getPlayerData.getCurrentNormalizedWorldName+
          "-overworld-west:school-exit"
    val wp = getWorld.getPersist(Persist.Kind.WORLD)
    var scene = wp.getScene(redirectId)
    // Follows the redirect chain until a scene has none. A missing scene ends as null, and then
    // nothing is set.
    while (scene != null && scene.getRedirect != null)
      scene = wp.getScene(scene.getRedirect)
    if (scene != null) {
      getPlayerData.setCurrentMappedScene(scene.id)
      getPlayerData.getLastScenePerMap.put(
          IdUtils.parentMapId(scene.id), scene.id)
    }

    // disable the south exit
    getScene.setSceneLink(
        Direction.S, getScene.getSceneLink(Direction.S), false)

    if (!questFlag("moveControlsGiven")) {
      val startPos = getPlayerMob.getPosition
      var moved = false
      forMillis(3000) {
        if (startPos != getPlayerMob.getPosition)
          moved = true
      } map { (x: Unit) =>
        if (!moved)
          getEngine.pushLayer(new MovementTutorialLayer(getEngine))
        // The flag is set whether or not the tutorial appeared, so this check runs only once.
        setQuestFlag("moveControlsGiven",true)
      }
    } else cpsPass
  }
  
}
