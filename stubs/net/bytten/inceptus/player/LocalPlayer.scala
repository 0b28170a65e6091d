/* Stand-in for the engine's local player: the text boxes shown to them. */
package net.bytten.inceptus.player

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.TextBoxLayer

class LocalPlayer(engine: GameEngine) {
  def showTextBoxes(lines: Array[String]): Unit = TextBoxLayer.show(engine, "text", lines: _*)
}
