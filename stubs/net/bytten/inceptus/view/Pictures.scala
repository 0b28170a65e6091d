/* Stand-in for the engine's pictures: no art is here, so a picture is a blank placeholder that
 * keeps only what it names. */
package net.bytten.inceptus.view

import net.bytten.gameutil.Rect2I

trait Picture

object Pictures {
  /** An image file; it is not loaded. */
  class Image(val name: String) extends Picture {
    override def toString: String = name
  }
  /** A part of another picture. */
  class Crop(val of: Picture, val rect: Rect2I) extends Picture {
    override def toString: String = of + "@" + rect.x + "," + rect.y
  }
}
