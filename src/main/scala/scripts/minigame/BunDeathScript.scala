/*
 * Plays a scripted defeat for the mob this script is attached to: with the player frozen, the mob
 * drops to one heart and hops south until it passes the scene's bottom edge. A guard then enters
 * from the bottom, walks up to the player, speaks one dialogue line, drops a quest-item pickup,
 * advances and completes the goldilocks quest, and walks back off.
 */
package scripts.minigame

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.persist.Persist.Kind.QUEST
import scripts.story.misc.Story
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.PickupMob
import scripts.npcs.Guard

class BunDeathScript extends AdvancedScript[Mob] with Story {

  def run() = {
    withPlayerFrozen {
      getAttachedTo.setHearts(1)
      getAttachedTo.setState(-103)
      jumpAndWait(getAttachedTo)
      getAttachedTo.setDirectionFacing(Direction.S)
      // hop down until the bun has left the bottom of the scene
      while (getAttachedTo.getPosition.y < getScene.getHeight+1) {
        jump(getAttachedTo)
        // Each frame moves the mob down by its base speed, so a slower mob takes more frames to
        // leave.
        getAttachedTo.moveDelta(0, getAttachedTo.getBaseSpeed)
        nextFrame()
      }
      sleep(500)
    }
    val guard = startNPC(classOf[Guard])
    guard.setPosition(new Vec2D(getScene.getWidth/2, getScene.getHeight))
    guard.setDirectionFacing(Direction.N)
    moveMob(guard, Direction.N, 3)
    turnPlayerToFace(guard.getPosition)
    // The target is passed as a function rather than a fixed point, so the player's position can
    // be read again while the guard walks.
    walkToWithin(guard, {()=>getPlayerMob(true).getPosition}, 2)
    turnPlayerToFace(guard.getPosition)
    val d = dialogue("/dialogue/guard.json")
    d.sayRef("encounters/bear-cottage:guard/bunDefeated")
    val loot = ItemRegistry.generate("CRIME_FILE")
    // The pickup gets a fresh id from the scene and is placed where the guard stands.
    val drop = new PickupMob(getScene.makeMobId, loot)
    drop.setPosition(guard.getPosition)
    getScene(QUEST).addMob(drop)
    setGoldilocksProgress(goldilocksProgress+1)
    getQuest("goldilocks").complete()

    // Keeping the guard's current x with the scene height as y sends it straight down to the
    // bottom edge.
    walkToWithin(guard, {()=>new Vec2D(guard.getPosition.x, getScene.getHeight)}, 2)
    walkOff(guard)
  }

}
