/* Stand-in for the engine's sprite tweaks (recolouring, transparency): only their names are kept,
 * as nothing is drawn. */
package net.bytten.inceptus.view

object SpriteTweaks {
  class Tweak(val names: List[String]) {
    def add(t: Tweak): Tweak = new Tweak(names ++ t.names)
  }
  def recolorize(c: Pindxed): Tweak = new Tweak(List("recolorize"))
  def transparent(): Tweak = new Tweak(List("transparent"))
  def blink(): Tweak = new Tweak(List("blink"))
}

/** Stand-in for the engine's palette helpers: a colour is 0xRGB with channels 0-5. */
object AbstractPalette {
  /** The sum of a colour's channels. */
  def estimateBrightness(c: Int): Int = (c & 0xf) + (c >> 4 & 0xf) + (c >> 8 & 0xf)
}
