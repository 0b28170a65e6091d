/* Stand-in for the engine's platform API (achievements): each achievement set is recorded and
 * printed. */
package platform

object PlatformAPI {
  var engine: net.bytten.inceptus.GameEngine = null
  val achievements = scala.collection.mutable.LinkedHashSet[String]()
  def setAchievement(id: String): Unit = {
    achievements += id
    if (engine != null) engine.print("achievement", id) else println("[achievement] " + id)
  }
}
