/* Stand-in for the engine's block: a tile of the scene grid with its index (a block from the
 * block registry), its hooks and its looted state. A frame's change prints "[block] x,y=index". */
package net.bytten.inceptus.model.block

import net.bytten.gameutil.{Vec2D, Vec2I}
import net.bytten.inceptus.model.{GameObject, Scene}
import net.bytten.inceptus.scripting.ScriptHook

class Block(val id: Vec2I, private var index: Int) extends GameObject {
  private var onPlayerInteract: ScriptHook = null
  var scene: Scene = null
  var onPlayerTouch, onLoot, onSceneLoad, onEnemiesDefeated: ScriptHook = null
  private var looted, glitched = false

  def getPosition(): Vec2D = new Vec2D(id.x, id.y)
  def getIndex: Int = index
  private var glitch = false
  def isGlitch: Boolean = glitch
  def setGlitch(b: Boolean): Unit = glitch = b
  def setJitter(ms: Int): Unit = {}
  def getOnPlayerInteract: ScriptHook = onPlayerInteract
  def setOnPlayerInteract(h: ScriptHook): Unit = onPlayerInteract = h
  def setOnPlayerTouch(h: ScriptHook): Unit = onPlayerTouch = h
  def setOnLoot(h: ScriptHook): Unit = onLoot = h
  def getOnLoot: ScriptHook = onLoot
  /** Started when the player pushes against the block. */
  var onPlayerPush: ScriptHook = null
  def setOnPlayerPush(h: ScriptHook): Unit = onPlayerPush = h
  def setOnSceneLoad(h: ScriptHook): Unit = onSceneLoad = h
  def setOnEnemiesDefeated(h: ScriptHook): Unit = onEnemiesDefeated = h

  def isLooted: Boolean = looted
  def setLooted(b: Boolean): Unit = looted = b
  def setGlitchedGraphic(b: Boolean): Unit = glitched = b
  def isGlitchedGraphic: Boolean = glitched
  /** The block's extra byte (a locked door's lock kind). */
  private var extra: Byte = 0
  def setExtra(b: Byte): Unit = extra = b
  /** Which of the scene's tile sheets the block is drawn with: a blank scene has one. */
  def getAppearanceIndex: Int = 0

  def getProperties: BlockConfig = BlockRegistry.get.byIndex(index)
  def setProperties(name: String): Unit = reset(BlockRegistry.get.get(name).getIndex)
  def blockConfigId: String = getProperties.id
  def blockConfig: BlockConfig = getProperties
  /** Makes this block the registry's block of that name. */
  def reset(name: String): Unit = reset(BlockRegistry.get.get(name).getIndex)
  def isWalkable: Boolean = getProperties.walkable
  def isFloor: Boolean = getProperties.floor
  def isFloorMaybeScripted: Boolean = isFloor

  /** Makes this block the registry's block with that index. */
  def reset(index: Int): Unit = {
    BlockRegistry.get.byIndex(index)
    if (scene != null) scene.blockChanging(this)
    this.index = index
  }
  def isHole: Boolean = getProperties.id == "hole"
}
