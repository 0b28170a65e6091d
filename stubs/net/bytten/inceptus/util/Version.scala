/* Stand-in for the engine's version: the version string a save records. */
package net.bytten.inceptus.util

object Version {
  def getVersionString: String = "stand-in-1"
}
