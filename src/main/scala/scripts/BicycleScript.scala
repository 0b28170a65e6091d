/*
 * Teleports without waiting for agreement, only when warping is enabled.
 */
package scripts

class BicycleScript extends TeleportScript {
  waitForAgreement = false
  override def run() = {
    if (getLocalPlayer.isWarpEnabled)
      super.run()
    else
      dialogue.sayRef("ui/map:warpDisabled")
  }
}
