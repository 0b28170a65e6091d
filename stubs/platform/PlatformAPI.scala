/* Stand-in for the engine's platform layer (achievements): recorded and printed. */
package platform

import net.bytten.inceptus.GameEngine

object PlatformAPI {
  /** The running engine, which prints what the platform would show. */
  var engine: GameEngine = null
  val achievements = scala.collection.mutable.LinkedHashSet[String]()

  def setAchievement(id: String): Unit = if (achievements.add(id)) engine.print("achievement", id)
  def clearAchievements(): Unit = { achievements.clear(); engine.print("achievement", "cleared") }
}
