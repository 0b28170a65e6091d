/*
 * Sets up and runs a short battle stage. setup locks the player into a restricted battle state:
 * saving, warping and pets are off, consumables are infinite, and MISSINGLASSES is taken away.
 * Then lanceD speaks a line with the glitch emote, and the scene teleports to the elder cave exit.
 */
package scripts.boss

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._
import scripts.Everywhere

class FridgeBattlePart3 extends AdvancedScript[GameObject] with FridgeBattle {

  override def run() = {
    setup()

    lanceD.emoteSayRef("glitch", "story/fridge:lance")

    teleport("scene:*-overworld-west:elder-cave-exit")
  }

  /**
   * Set to true by the game-over callback that setup installs.
   */
  var playerDied = false
  def setup() {
    Everywhere.GlitchLance.reset()
    getWorld.setSaveEnabled(false)
    getLocalPlayer.setWarpEnabled(false)
    getLocalPlayer.setPetsEnabled(false)
    getLocalPlayer.setInfiniteConsumables(true)
    getLocalPlayer.setTilesBroken(true)
    getInventory.remove(ItemRegistry.generate("MISSINGLASSES"))
    resetGlitchiness()
    getPlayerData.setForceGlitch(false)
    // With looped game over, a player death runs the callback below, which raises playerDied.
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable {
      override def run(): Unit = playerDied = true
    })
  }
}
