/*
 * GenerateTeleportScript variant that sets offerSaveOnTeleport to true at construction.
 */
package scripts

class SaveAfterGenerateTeleportScript extends GenerateTeleportScript {
  offerSaveOnTeleport = true
}
