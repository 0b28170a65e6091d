/*
 * Spawns a brief, non-blocking, forwards-playing trail from a boss tentacle sprite sheet, drawn at
 * render order -2, that removes its own mob from the scene one second after its behaviour starts.
 */
package scripts.boss

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.view.ITweakable.AnimKind

class WingSpikeTrail extends NPCScript {
  override def initNPC() {
    sprite.setSheetName("boss/delvin/tentacles")
    sprite.setSheetRow(5)
    sprite.setAnimationSlowness(3)
    sprite.setAnimationKind(AnimKind.FORWARDS)

    npc.setAnimateRegardless(true)
    npc.setBlocking(false)

    npc.setRenderOrder(-2)
    npc.setOnSceneLoad(null)
  }

  def behavior() {
    initially {
      // The trail lingers for a second, then removes itself from the scene
      sleep(1000) map { case () =>
        getScene removeMob npc.id
      }
    }
  }
}
