/* Stand-in for the engine's yes/no question: prints "[confirm] question"; `yes`/`no` answer it. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine

class ConfirmLayer(engine: GameEngine, val question: String, onAnswer: Boolean => Unit) extends Layer(engine) {
  override def show(): Unit = engine.print("confirm", question)

  override def answer(yes: Boolean): Unit = {
    close()
    onAnswer(yes)
  }
}
