/*
 * TeleportScript variant that sets waitForAgreement to false at construction.
 */
package scripts

class ForceTeleportScript extends TeleportScript {
  waitForAgreement = false
}
