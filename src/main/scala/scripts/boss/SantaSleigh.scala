/*
 * Walks the reindeer east while dropping icicles just above itself at random intervals, and
 * removes it once it is outside the scene by RSlot(3).
 */
package scripts.boss

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.scripting.AdvancedNPCScript

import net.bytten.inceptus.scripting.behavior._

class SantaSleigh extends AdvancedNPCScript(
        Some("/sprites/boss/santaquiel/reindeer.parts.json")) {

  /**
   * Each spawned SantaIcicle gets the body part's z value.
   */
  def icicleFactory: String => Mob = (id: String) => {
    val icicle = npcFactory(classOf[SantaIcicle])(id)

    icicle.setZ(parts("body").z)
    icicle
  }

  override def behaviorTree = {
    // Each loop sets delay to a random whole number from 0 to 499 before Sleep reads it, e.g. 0.42
    // gives 210.
    val delay = Slot(0)
    // Recomputed each loop from the current position, so icicles follow the sleigh.
    val spawnPos = Slot(new Vec2D(0, 0))
    Dynamic(
      Sequence(
        IsOutsideScene(RSlot(3)),
        Kill()
      ),

      ParallelForever(
        Sequence(
          () => delay := (Math.random * 500).toInt,
          Sleep(delay),
          () => spawnPos := position.add(0, -1/16.0),
          Spawn(RSlot(icicleFactory), Some(spawnPos))
        ),

        StepDir(RSlot(Direction.E))
      )
    )
  }
}
