/* Stand-in for the engine's fade layer: a flash of a colour over the scene; prints
 * "[fade] flash" and is gone the next frame. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine

class FadeLayer(engine: GameEngine, color: Int, direction: Int, seconds: Double) extends Layer(engine) {
  override def show(): Unit = engine.print("fade", "flash")
  override def tick(): Unit = { super.tick(); close() }
}
