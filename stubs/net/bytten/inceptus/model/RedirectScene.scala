/* Stand-in for the engine's redirect scene: a scene id that stands for another scene. */
package net.bytten.inceptus.model

import net.bytten.inceptus.IWorld

class RedirectScene(id: String, world: IWorld, redirect: String) extends Scene(id, 20, 12, world) {
  override def getRedirect: String = redirect
}
