/* Stand-in for the engine's player mob. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.logic.layer.ConfirmLayer

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")

  /** The engine asks the player; yes agrees (runs onAgree), either answer clears the request. */
  override def setSceneRequest(r: SceneRequest): Unit = {
    super.setSceneRequest(r)
    if (r != null) scene.world.engine.pushLayer(new ConfirmLayer(scene.world.engine,
      "scene request: " + r.targetSceneId, { yes =>
        if (sceneRequest eq r) sceneRequest = null
        if (yes) r.onAgree.run()
      }))
  }
}

object PlayerMob {
  type SceneRequest = net.bytten.inceptus.model.mob.SceneRequest
}
