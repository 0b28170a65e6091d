/* Stand-in for the engine's local player: the text boxes shown and sounds played to them. */
package net.bytten.inceptus.player

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.TextBoxLayer

class LocalPlayer(engine: GameEngine) {
  /** No sound here: the sound's id is printed. */
  def playSound(id: String): Unit = engine.print("sound", id)
  def showTextBoxes(lines: Array[String]): Unit = TextBoxLayer.show(engine, "text", lines: _*)
}
