/*
 * Clears the player's queued actions, then on a 70% deterministic roll runs the inherited loot
 * step; otherwise it clears the block's script, plays a sound and spawns a skeleton at the
 * 0.5-offset drop position. Either way the quest-scene block with the same id is reset.
 */
package scripts

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.SkeletonMob
import net.bytten.inceptus.persist.Persist.Kind

class GraveRobScript extends RandomLootScript {

  override def run() = {
    getPlayerMob(true).getActions.clear()
    if (getDeterministicRandom().nextDouble() < 0.7) {
      super.run()
      resetDirt()
    }
    else {
      clearScript(getScene(Kind.SCENE).getBlock(getAttachedTo().id))
      resetDirt()

      playSound("fart")
      val skel = new SkeletonMob(getScene().makeMobId())
      skel.setPosition(dropPosition)
      getScene().addMob(skel)
    }
  }

  def resetDirt() {
     val id = getAttachedTo().id
     getScene(Kind.QUEST).getBlock(id).reset(0)
  }

  override def dropPosition = getAttachedToPosition.add(0, 0.5)
}
