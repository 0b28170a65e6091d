/*
 * Provides the world-init hook with an empty body, so initialising a world does nothing here.
 */
package scripts

import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.IWorldInitScript
import net.bytten.inceptus.{GameEngine, IWorld}

class WorldInit extends IWorldInitScript {

  override def init(engine: GameEngine, world: IWorld, scene: Scene) = {
    // Do nothing
  }

}
