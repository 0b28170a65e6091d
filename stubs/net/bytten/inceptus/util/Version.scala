/* Stand-in for the engine's build version. */
package net.bytten.inceptus.util

object Version {
  def getVersionString: String = "stand-in"
}
