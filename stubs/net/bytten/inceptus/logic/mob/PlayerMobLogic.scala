/* Stand-in for the engine's player logic: the states a script can put the player in. */
package net.bytten.inceptus.logic.mob

import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.PlayerMob

class PlayerMobLogic {
  /** The player falls over for a moment. */
  def setStateFainted(pm: PlayerMob, scene: Scene, world: IWorld): Unit =
    world.engine.print("player", "fainted")

  /** Gives the player hearts back, up to the maximum. */
  def heal(world: IWorld, scene: Scene, pm: PlayerMob, hearts: Double): Unit = {
    pm.setHearts(math.min(pm.getMaxHearts, pm.getHearts + hearts))
    world.engine.print("heal", "player +" + hearts)
  }
}
