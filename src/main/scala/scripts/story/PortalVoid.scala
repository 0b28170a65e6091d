/*
 * Turns the current scene into a void: it tags it, sets silent music that overrides glitch music,
 * and overlays a randomized tile-gap effect, then after one frame links each exit back to itself.
 */
package scripts.story

import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations.cpsParam

class PortalVoid extends AdvancedScript[GameObject] {

  val music = "silence"

  override def run(): Unit @cpsParam[Unit, Unit] = {
    getScene.getTags.add("void")
    getScene.setMusic(music)
    getScene.setOverridingGlitchMusic(true)

    // Two random arguments: one in [0, 40) and one in [0.6, 1.0), so each entry looks different.
    val gaps = new TileGapsEffect(getScene, 0, Long.MaxValue, 0,
      Math.random() * 40, 0.6 + 0.4 * Math.random())
    gaps.randomizeImage()
    getScene.setScreenEffect(gaps)

    nextFrame()

    // Every exit leads back into this same scene
    for (d <- Direction.CARDINALS)
      getScene.setSceneLink(d, getScene.id, true)
  }
}
