package scripts.minigame

import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.scripting.ScriptHook

/**
 * Helpers for the Stealth mini-game.
 */
object Stealth {
  /** Adds a new werebun to the scene, running BunDeathScript when it dies. */
  def createBun(scene: Scene) = {
    val bun = new WerebunMob(scene.makeMobId)
    // The death hook is set before addMob, so the bun is never in the scene without it.
    bun.setOnDeath(new ScriptHook(bun, classOf[BunDeathScript]))
    scene.addMob(bun)
    bun
  }
}
