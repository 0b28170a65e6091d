/*
 * Plays a memory sequence for one level. For a non-negative level it first fades out and shows an
 * activation message over a centred FakeMemory NPC. It then registers the level's TMX blueprint,
 * saves the player's scene and position, and teleports into the memory scene at an off-screen
 * spot. Next it runs the subclass's runMemory with the player frozen. Afterwards it either returns
 * the player to the saved spot or warps to the first argument; a negative level skips both the
 * intro and the return.
 */
package scripts.story.misc

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.IWorld.SceneLoadListener
import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.util.IdUtils
import scala.util.continuations._
import assets.Strings

abstract class MemoryScript(level: Int) extends AdvancedScript[PlayerMob]
                                        with Story {

  /**
   * Captured just before entering the memory so the player can be returned afterwards; null until
   * run reaches that point.
   */
  var origSceneId: String = null
  var origPos: Vec2D = null

  /**
   * A null result (no arguments) means the player goes back to the saved scene and position
   * instead of warping.
   */
  def warp = if (args.length > 0) arg[String](0) else null

  /**
   * For example, level 2 gives "map:memory2" and the resource "/tmx/maps/memory2.json".
   */
  val memoryMap = "map:memory"+level
  def memoryScene = IdUtils.childSceneId(memoryMap, "default")
  val memoryRes = "/tmx/maps/memory"+level+".json"
  // off-screen spot where the player is parked while the memory plays
  val hidePos = new Vec2D(-20, -20)

  stickToPlayer = true

  fadeColor = 0x555
  fadeTextColor = 0x000000

  override def run(): Unit @suspendable = {
    resetGlitchiness()

    if (level >= 0) {
      fadeOutBlocking(1000)
      val memory = startNPC(classOf[FakeMemory], level)
      memory.setRenderExclusively(true)
      memory.setPosition(new Vec2D(
        getScene.getWidth/2,
        getScene.getHeight/2
      ))
      showText(Strings.get("ui/inventory:items/memories/activate", level), "white")
    } else cpsPass

    TMXMapGenerator.putBlueprint(getWorld, memoryMap, memoryRes, Array[String](), 0L)

    origSceneId = getScene.id
    origPos = getPlayerMob.getPosition
    teleport(memoryScene, hidePos, { scene: Scene =>
      resetGlitchiness()
      getPlayerData.setForceGlitch(false)
      getLocalPlayer.setMissinglassesEnabled(false)
    })
    getPlayerMob.setPosition(hidePos)

    withPlayerFrozen { runMemory() }

    // Undoes the disabling done in the memory scene's load callback.
    getLocalPlayer.setMissinglassesEnabled(true)

    if (level >= 0) {
      if (warp == null)
        teleport(origSceneId, origPos)
      else {
        offerSaveOnTeleport = isStoryMode
        teleport(warp)
      }
    }
  }

  def runMemory(): Unit @suspendable

  def moveScene(d: Direction): Unit @suspendable = {
    val nextScene = getScene.getSceneLink(d)
    getLocalPlayer.sendSceneTween(getScene, nextScene, d, new SceneLoadListener {
      def onLoad(newScene: Scene) {
        // The new scene is handed to moveScript only once the tween has loaded it.
        moveScript(newScene)
      }
    })
  }

}
