/* Stand-in for the engine's sprite of a mob: the sheet, row and colours it would draw with. No art
 * is here, so it only keeps what the scripts set and read. */
package net.bytten.inceptus.view

import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.Mob

class Spriter(val mob: Mob) {
  private var sheetName: String = null
  private var sheetRow = 0
  private var colors = new Pindxed
  var animationSlowness = 1
  var fixedFrame = -1
  var tweak: SpriteTweaks.Tweak = null
  var animationKind: ITweakable.AnimKind = null
  var direction: Direction = null

  def getSheetName: String = sheetName
  def setSheetName(s: String): Unit = sheetName = s
  def getSheetRow: Int = sheetRow
  def setSheetRow(r: Int): Unit = sheetRow = r
  def getColors: Pindxed = colors
  def setColors(c: Pindxed): Unit = colors = c
  def setAnimationSlowness(n: Int): Unit = animationSlowness = n
  def setFixedFrame(n: Int): Unit = fixedFrame = n
  def setTweak(t: SpriteTweaks.Tweak): Unit = tweak = t
  def setAnimationKind(k: ITweakable.AnimKind): Unit = animationKind = k
  def setDirection(d: Direction): Unit = direction = d
}

/** Four palette colours, each written 0xRGB with channels 0-5. */
class Pindxed(val colors: Int*) {
  def this(a: Integer, b: Integer, c: Integer, d: Integer) = this(a.intValue, b.intValue, c.intValue, d.intValue)
  override def toString: String = colors.mkString(",")
}

object Pindxed {
  def fromString(s: String): Pindxed = new Pindxed(s.split(",").map(_.trim.toInt): _*)
  /** Each channel one step lighter, at most 5. */
  def lighten(c: Int): Int = (0 to 2).map(i => math.min(5, (c >> 4 * i & 0xf) + 1) << 4 * i).sum
}

object AbstractPalette {
  /** The sum of a colour's channels. */
  def estimateBrightness(c: Int): Int = (c & 0xf) + (c >> 4 & 0xf) + (c >> 8 & 0xf)
}

object SpriteTweaks {
  class Tweak(val names: List[String]) {
    def add(t: Tweak): Tweak = new Tweak(names ++ t.names)
  }
  def recolorize(c: Pindxed): Tweak = new Tweak(List("recolorize"))
  def transparent(): Tweak = new Tweak(List("transparent"))
}
