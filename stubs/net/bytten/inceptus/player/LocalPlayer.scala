/* Stand-in for the engine's local player: the text boxes shown to them. */
package net.bytten.inceptus.player

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.TextBoxLayer

class LocalPlayer(engine: GameEngine) {
  def showTextBoxes(lines: Array[String]): Unit = TextBoxLayer.show(engine, "text", lines: _*)
  def getEngine: GameEngine = engine

  private var missinglassesEnabled = true
  /** Whether the MISSINGLASSES item shows what it shows; no drawing here. */
  def setMissinglassesEnabled(b: Boolean): Unit = missinglassesEnabled = b
  def isMissinglassesEnabled: Boolean = missinglassesEnabled

  /** The scene slides over to the linked scene in that direction; then listener runs on it. */
  def sendSceneTween(from: net.bytten.inceptus.model.Scene, to: String, d: net.bytten.gameutil.Direction,
                     listener: net.bytten.inceptus.IWorld.SceneLoadListener): Unit =
    engine.getWorld.gotoScene(this, to, listener)
}
