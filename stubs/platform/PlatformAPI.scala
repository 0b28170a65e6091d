/* Stand-in for the engine's platform API (store achievements): achievements are recorded on the
 * running engine and printed, "[achievement] id". */
package platform

import net.bytten.inceptus.GameEngine

object PlatformAPI {
  /** The engine that is running; the platform layer is global, as in the game. */
  var engine: GameEngine = null

  def setAchievement(id: String): Unit = if (engine.achievements.add(id)) engine.print("achievement", id)
}
