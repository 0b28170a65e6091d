/* Stand-in for the engine's number input layer, written from the scripts' calls: on top it
 * prints `[input] prompt (min..max)`; the runner's `type n` picks n (from min to max) and closes
 * it, `no` cancels it; the value stays as given until a number is picked. */
package net.bytten.inceptus.logic.layer.menu

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.Layer

class NumberInputLayer(engine: GameEngine, prompt: String, format: String, min: Int, max: Int,
                       initial: Int, listener: NumberInputLayer.ValueChanged) extends Layer(engine) {
  private var value = initial
  def getValue: Int = value

  override def show(): Unit = engine.print("input", prompt + " (" + min + ".." + max + ")")

  override def input(text: String): Unit = scala.util.Try(text.toInt).toOption match {
    case Some(n) if n >= min && n <= max =>
      value = n
      if (listener != null) listener.changed(n)
      close()
    case _ => engine.print("error", "not a number from " + min + " to " + max + ": " + text)
  }

  override def answer(yes: Boolean): Unit = if (!yes) close()
}

object NumberInputLayer {
  trait ValueChanged {
    def changed(value: Int): Unit
  }
}
