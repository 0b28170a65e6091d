/* Stand-in for the engine's screen effects (shake, tile gaps, a coloured cover): nothing is drawn,
 * so an effect is its name and parameters, printed when a scene takes it ("[effect] ..."). */
package net.bytten.inceptus.model.screeneffect

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.Scene

abstract class ScreenEffect(val params: Any*) {
  override def toString: String = getClass.getSimpleName + params.mkString("(", ", ", ")")
}

class ShakeScreenEffect(scene: Scene, amount: Double, speed: Double, dir: Direction) extends ScreenEffect(amount, speed, dir)

/** Lasts the duration (ms), then the scene is without it. */
class EffectWithDuration(duration: Long, scene: Scene, effect: ScreenEffect) extends ScreenEffect(duration, effect)

class TileGapsEffect(scene: Scene, start: Long, end: Long, fade: Long, size: Double, density: Double)
  extends ScreenEffect(start, end, fade) {
  def randomizeImage(): Unit = {}
}

/** A colour over the scene at an alpha (1 covers it). */
class ForegroundEffect(scene: Scene, color: Int, private var alpha: Float) extends ScreenEffect(color) {
  def setAlpha(a: Float): Unit = alpha = a
}

/** A picture behind the scene, scrolled, scaled and fogged; nothing is drawn. */
class BackgroundEffect extends ScreenEffect() {
  private var scroll = new Vec2D(0, 0)
  private var scale = new Vec2D(1, 1)
  private var fog: java.awt.Color = null
  def getScroll: Vec2D = scroll
  def setScroll(v: Vec2D): Unit = scroll = v
  def setScale(v: Vec2D): Unit = scale = v
  def setFog(c: java.awt.Color): Unit = fog = c
}
