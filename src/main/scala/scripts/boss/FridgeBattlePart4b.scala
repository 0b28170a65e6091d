/*
 * Runs the mirror-world stage. setup refills hearts and adds a tile-gaps screen effect, then
 * MirrorArchangelLenna starts and run waits frame by frame until a death raises playerDied. After
 * that, dungeon9Warp moves to 8fridge_spawn and sets each player mob's state. The mob called
 * mirror is told to flip controls, and control passes to FridgeBattlePart4c.
 */
package scripts.boss

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.scripting.AdvancedScript
import scala.collection.JavaConversions._
import scala.util.continuations._

class FridgeBattlePart4b extends AdvancedScript[GameObject] with FridgeBattle {
  import FridgeBattle._

  override def run() = {
    setup()

    // Mirror world

    startNPC(classOf[MirrorArchangelLenna])
    // Cleared just before the wait, so a death from earlier can't end the loop at once.
    playerDied = false
    // Each pass yields one frame, and the loop ends only when the game-over callback sets the
    // flag.
    while (!playerDied)
      nextFrame()

    dungeon9Warp("8fridge_spawn", { (scene) =>
      for (m <- scene.getPlayerMobs)
        // 11+1 gives state 12, applied to every player mob in the new scene.
        m.setState(11+1)
    })

    // Cleared again after the warp, so the flag starts false for what follows.
    playerDied = false
    withMob("mirror") {
      case m: NPCMob => m.sendMessage("flipControls")
    }
    startPart(classOf[FridgeBattlePart4c])
  }

  def setup() {
    getWorld.setSaveEnabled(false)
    getLocalPlayer.setWarpEnabled(false)
    getLocalPlayer.setPetsEnabled(false)
    getLocalPlayer.setInfiniteConsumables(true)
    getInventory.remove(ItemRegistry.generate("MISSINGLASSES"))
    resetGlitchiness()
    getPlayerData.setForceGlitch(false)
    for (m <- getPlayerMobs)
      // Fills each player mob's hearts to the player's heart container count.
      m.setHearts(getPlayerData.getHeartContainers)
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable {
      override def run(): Unit = { playerDied = true }
    })

    getScene.setScreenEffect(new TileGapsEffect(getScene, 0, Long.MaxValue,
      0, 1 + 1.0/16, 0.9))
  }

  var playerDied = false
}
