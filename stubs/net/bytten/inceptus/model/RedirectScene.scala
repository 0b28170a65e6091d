/* Stand-in for the engine's redirecting scene id: a scene that stands for another. */
package net.bytten.inceptus.model

import net.bytten.inceptus.IWorld

class RedirectScene(id: String, redirect: String, world: IWorld) extends Scene(id, 0, 0, world) {
  override def getRedirect: String = redirect
}
