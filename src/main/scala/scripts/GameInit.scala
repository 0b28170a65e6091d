/*
 * Game initialization script whose init receives the engine but does nothing.
 */
package scripts
import net.bytten.inceptus.scripting.IGameInitScript
import net.bytten.inceptus.GameEngine

class GameInit extends IGameInitScript {
  override def init(engine: GameEngine) {

  }
}
