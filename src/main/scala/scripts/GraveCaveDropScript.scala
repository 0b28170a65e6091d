/*
 * Sets the grave_tomb achievement, then runs the inherited cave drop.
 */
package scripts

import platform.PlatformAPI

class GraveCaveDropScript extends RandomCaveDropScript {
  override def run() = {
    PlatformAPI.setAchievement("grave_tomb")
    super.run()
  }
}
