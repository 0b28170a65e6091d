/*
 * TeleportScript variant that sets offerSaveOnTeleport to true when constructed.
 */
package scripts

class SaveAfterTeleportScript extends TeleportScript {
  offerSaveOnTeleport = true
}
