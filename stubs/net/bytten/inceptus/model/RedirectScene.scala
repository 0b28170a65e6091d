/* Stand-in for the engine's redirect scene: a scene id that stands for another scene. */
package net.bytten.inceptus.model

import net.bytten.inceptus.IWorld

class RedirectScene(id: String, redirect: String, world: IWorld) extends Scene(id, 0, 0, world) {
  override def getRedirect: String = redirect
}
