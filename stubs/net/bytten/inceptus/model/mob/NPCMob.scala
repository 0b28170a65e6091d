/* Stand-in for the engine's NPC mob. */
package net.bytten.inceptus.model.mob

class NPCMob(id: String) extends Mob(id) {
  private var portrait: String = null
  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p

  private val spriter = new Spriter
  def getSpriter: Spriter = spriter
  var renderOrder = 0
  var blocking, animateRegardless, directional = false
  var hasSoul = true
  var baseSpeed = 0.0625
  def setRenderOrder(o: Int): Unit = renderOrder = o
  def setBlocking(b: Boolean): Unit = blocking = b
  def setAnimateRegardless(b: Boolean): Unit = animateRegardless = b
  def setHasSoul(b: Boolean): Unit = hasSoul = b
  def setDirectional(b: Boolean): Unit = directional = b
  def getBaseSpeed: Double = baseSpeed
  def setBaseSpeed(s: Double): Unit = baseSpeed = s
}
