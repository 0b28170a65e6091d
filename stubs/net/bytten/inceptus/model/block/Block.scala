/* Stand-in for the engine's block: a tile of the scene grid with its index and hooks. */
package net.bytten.inceptus.model.block

import net.bytten.gameutil.{Vec2D, Vec2I}
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.ScriptHook

class Block(val id: Vec2I, private var index: Int) extends GameObject {
  private var onPlayerInteract: ScriptHook = null

  def getPosition(): Vec2D = new Vec2D(id.x, id.y)
  def getIndex: Int = index
  def getOnPlayerInteract: ScriptHook = onPlayerInteract
  def setOnPlayerInteract(h: ScriptHook): Unit = onPlayerInteract = h

  private var glitch = false
  /** Shown glitched (not drawn here). */
  def setGlitch(b: Boolean): Unit = glitch = b
  def isGlitch: Boolean = glitch
}
