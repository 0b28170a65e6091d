/*
 * Non-blocking arm animation from the tentaluchus sheet, played forwards at render order -2, which
 * removes itself from the scene one second after starting.
 */
package scripts.boss

import net.bytten.inceptus.scripting._
import net.bytten.inceptus.view.ITweakable.AnimKind

class TentacleTrail extends NPCScript {

  override def initNPC() = {
    sprite.setSheetName("boss/tentaluchus/arms")
    sprite.setSheetRow(6)
    sprite.setAnimationSlowness(3)
    sprite.setAnimationKind(AnimKind.FORWARDS)
    npc.setAnimateRegardless(true)
    npc.setBlocking(false)
    npc.setRenderOrder(-2)
  }

  def behavior() = {
    initially(
      sleep(1000) map { _ =>
        getScene.removeMob(npc.id)
      })
  }
}
