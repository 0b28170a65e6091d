/*
 * Makes the NPC give off floating heart mobs with a sound, first ten in a burst, then one per
 * repeated jump, pausing between each.
 */
package scripts.story

import net.bytten.inceptus.model.mob.FloatyHeartMob
import net.bytten.inceptus.scripting.NPCScript

class PaigeInLove extends NPCScript {
  def initNPC() = {}

  def spawnHeart() = {
    val heart = new FloatyHeartMob(getScene.makeMobId)
    // The horizontal offset falls in [-0.5, 0.5) and the vertical in (-0.5, 0].
    heart.setPosition(
      npc.getPosition.add(math.random-0.5, math.random*(-0.5)))
    getScene.addMob(heart)
    playSound("nyan")
    sleep(100)
  }

  def behavior() = {
    initially {
      // Ten spawns at 100 ms each take at least one second.
      cpsIterable(0 until 10).cforeach { _ =>
        spawnHeart()
      }
    }
    passively {
      spawnHeart()
      jumpAndWait
      sleep(200)
    }
  }
}
