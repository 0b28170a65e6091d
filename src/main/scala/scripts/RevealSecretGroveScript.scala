/*
 * Opens a link from the current scene toward dir into groveSceneId, in both the current scene and
 * its MAP-kind copy, and marks the matching edge of blocks as glitched. Only the current scene is
 * then stored to SCENE persistence, and a sound plays. If the inventory lacks ERROR_LOG, a
 * frozen-player woodcutter scene follows; it completes the quest and hands over that item, so
 * later runs skip it.
 */
package scripts

import scala.util.continuations._
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.NPCMob
import java.util.Random
import scripts.npcs.Woodcutter
import scripts.story.misc.NPCUtil

class RevealSecretGroveScript extends AdvancedScript[Block] with NPCUtil {

  def dir: Direction = arg[Direction](0)
  def groveSceneId: String = arg[String](1)

  override def run(): Unit @cpsParam[Unit, Unit] = {
    val scene = getScene
    val mapScene = getScene(Kind.MAP)
    revealGrove(scene)
    revealGrove(mapScene)

    getWorld.getPersist(Kind.SCENE).put(scene)
    getWorld.playSound("glitch", scene.id)
    if (getInventory.contains("ERROR_LOG")) cpsPass else woodcutterSequence()
  }

  def revealGrove(scene: Scene) {
    scene.setSceneLink(dir, groveSceneId, true)
    // An edge coordinate: dir.x 1 gives width-1, while -1 or 0 gives 0 by integer division. For
    // example, east in a 20-wide scene gives x0 = 19.
    val x0 = (dir.x+1)/2 * (scene.getWidth-1)
    val y0 = (dir.y+1)/2 * (scene.getHeight-1)
    // Steps across dir's axis: east or west steps y down column x0, north or south steps x along
    // row y0.
    val dx = math.abs(dir.y)
    val dy = math.abs(dir.x)
    // scalastyle:off
    // for comprehensions don't support var
    var (x,y) = (x0,y0)
    while(x < scene.getWidth && y < scene.getHeight) {
      scene.getBlock(x,y).setGlitchedGraphic(true)
      x += dx
      y += dy
    }
    // scalastyle:on
  }

  def woodcutterSequence(): Unit @cpsParam[Unit, Unit] = {
    withPlayerFrozen {
      clearEnemies()

      // Reuses a present woodcutter, else spawns one at an outside exit and fires its scene-load
      // script itself.
      val npc = findMob("woodcutter") getOrElse {
        val mob = new NPCMob(getScene.makeMobId)
        mob.setPosition(chooseOutsideExitPos(getScene, new Random))
        getScene.addMob(mob)
        mob.setScript(new ScriptHook(mob, classOf[Woodcutter]))
        mob.getOnSceneLoad.startScript(getWorld, getScene, null)
        mob
      }

      walkToWithin(npc, getPlayerMob(true).getPosition, 2)
      turnMobToFace(npc, getPlayerMob(true).getPosition)
      turnPlayerToFace(npc.getPosition)
      sleep(500)
      val d = dialogue
      d.sayRef("encounters/woodcutter:questComplete/0")
      jumpAndWait(npc)
      d.sayRef("encounters/woodcutter:questComplete/1")
      jumpAndWait(npc)
      d.sayRef("encounters/woodcutter:questComplete/2")
      getQuest("woodcutter").complete()

      givePlayer(ItemRegistry.generate("ERROR_LOG"))

      fadeOutBlocking(500)
      // The mob is removed while the screen is faded, so it vanishes unseen.
      getScene.removeMob(npc.id)
      fadeInBlocking(500)
    }
  }

}
