/* Stand-in for the engine's local player: the text boxes shown to them. */
package net.bytten.inceptus.player

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.TextBoxLayer

class LocalPlayer(engine: GameEngine) {
  private var warpEnabled = true
  def isWarpEnabled: Boolean = warpEnabled
  /** Whether the player may warp (the bicycle, the map screen): "[warp] enabled|disabled". */
  def setWarpEnabled(b: Boolean): Unit = { warpEnabled = b; engine.print("warp", if (b) "enabled" else "disabled") }

  def showTextBoxes(lines: Array[String]): Unit = TextBoxLayer.show(engine, "text", lines: _*)
}
