/* Stand-in for the engine's palettes: no drawing, so the default palette is the four colours 0xRGB
 * (channels 0-5) from black to white. */
package net.bytten.inceptus.frontend.view

class Palette(colors: Int*) {
  def getColor(i: Int): Int = colors(i)
}

object Palettes {
  def getDefaultPalette: Palette = new Palette(0x000, 0x222, 0x444, 0x555)
}
