/* Stand-in for the engine's NPC mob: its portrait, sprite settings, facing and actions (what it
 * holds and swings). */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.Direction
import net.bytten.inceptus.view.Spriter

class NPCMob(id: String) extends Mob(id) {
  private var portrait: String = null
  private val spriter = new Spriter
  private var directional = false
  private var facing = Direction.S
  private val actions = new java.util.ArrayList[Action]()

  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p
  def getSpriter: Spriter = spriter
  /** Whether the sprite has a row for each direction it faces. */
  def setDirectional(d: Boolean): Unit = directional = d
  def getDirectionFacing: Direction = facing
  def setDirectionFacing(d: Direction): Unit = facing = d
  def getActions: java.util.List[Action] = actions
}
