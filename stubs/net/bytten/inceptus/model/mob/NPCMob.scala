/* Stand-in for the engine's NPC mob. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.{Direction, Vec2D}

class NPCMob(id: String) extends Mob(id) {
  private var portrait: String = null
  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p

  private var boss = false
  def isBoss: Boolean = boss
  def setBoss(b: Boolean): Unit = boss = b
  private var compassionable = false
  private var compassioned = false
  def isCompassionable: Boolean = compassionable
  def setCompassionable(b: Boolean): Unit = if (b != compassionable) {
    compassionable = b
    if (scene != null) scene.world.engine.print("compassion", describeTags + " " + (if (b) "on" else "off"))
  }
  def isCompassioned: Boolean = compassioned
  def setCompassioned(b: Boolean): Unit = compassioned = b
  /** Flashes as hurt. */
  def setDamaged(): Unit = {}
  private var baseSpeed = 0.1
  def getBaseSpeed: Double = baseSpeed
  def setBaseSpeed(s: Double): Unit = baseSpeed = s
  def getSpeed: Double = baseSpeed

  def describeTags: String = "#" + String.join(",", tags)
}

object NPCMob {
  /** Sent to an NPC's script when it is hit: the kind of hit, the damage and the direction the
   * hit travels in. */
  case class HurtMessage(damageType: String, damage: Double, direction: Vec2D) {
    def cardinal: Direction = direction.nearestCardinalDirection
  }
}
