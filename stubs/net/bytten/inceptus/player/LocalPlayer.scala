/* Stand-in for the engine's local player: the text boxes shown and sounds played to them, the mobs
 * of their pets. */
package net.bytten.inceptus.player

import scala.collection.JavaConverters._
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.PetMob
import net.bytten.inceptus.logic.layer.TextBoxLayer

class LocalPlayer(engine: GameEngine) {
  private var warpEnabled = true
  def isWarpEnabled: Boolean = warpEnabled
  /** Whether the player may warp (the bicycle, the map screen): "[warp] enabled|disabled". */
  def setWarpEnabled(b: Boolean): Unit = { warpEnabled = b; engine.print("warp", if (b) "enabled" else "disabled") }

  /** The 8fridge tiles are broken (the fridge battle): scenes then hold the glitched Lance fight. */
  private var tilesBroken = false
  def isTilesBroken: Boolean = tilesBroken
  def setTilesBroken(b: Boolean): Unit = tilesBroken = b
  /** What a death does: with a callback, the callback runs (and, looped, no game-over screen). */
  private var gameOverLooped = false
  private var gameOverCallback: Runnable = null
  def setGameOverLooped(b: Boolean): Unit = gameOverLooped = b
  def setGameOverCallback(r: Runnable): Unit = gameOverCallback = r
  def gameOver(): Unit = if (gameOverCallback != null) gameOverCallback.run()

  def getControls: net.bytten.inceptus.IGameControls = engine.getControls
  /** Whether the player's pets come along (the fridge battle turns them off): "[pets] enabled|disabled". */
  private var petsEnabled = true
  def setPetsEnabled(b: Boolean): Unit = { petsEnabled = b; engine.print("pets", if (b) "enabled" else "disabled") }
  /** Bombs, arrows and other ammo are not used up while set. */
  private var infiniteConsumables = false
  def setInfiniteConsumables(b: Boolean): Unit = infiniteConsumables = b

  /** No sound here: the sound's id is printed. */
  def playSound(id: String): Unit = engine.print("sound", id)
  def showTextBoxes(lines: Array[String]): Unit = TextBoxLayer.show(engine, "text", lines: _*)
  def getEngine: GameEngine = engine

  private var missinglassesEnabled = true
  /** Whether the MISSINGLASSES item shows what it shows; no drawing here. */
  def setMissinglassesEnabled(b: Boolean): Unit = missinglassesEnabled = b

  /** The scene slides over to the linked scene in that direction; then listener runs on it. */
  def sendSceneTween(from: net.bytten.inceptus.model.Scene, to: String, d: net.bytten.gameutil.Direction,
                     listener: net.bytten.inceptus.IWorld.SceneLoadListener): Unit =
    engine.getWorld.gotoScene(this, to, listener)

  /** Replaces the mobs of the player's pets in the scene with new ones at pos. */
  def createPetMobs(scene: Scene, pd: PlayerData, pos: Vec2D): Unit = recreatePetMobs(scene, pd, pos)
  def recreatePetMobs(scene: Scene, pd: PlayerData, pos: Vec2D): Unit = {
    for (m <- scene.getMobs.asScala.toList) m match {
      case pm: PetMob if pd.getPets.contains(pm.getPet) => scene.removeMob(pm.id)
      case _ =>
    }
    for (pet <- pd.getPets.asScala) {
      val m = pet.createMob(scene)
      m.setPosition(pos)
      pet.setParent(m)
      scene.addMob(m)
    }
  }
}
