/* Stand-in for the engine's pictures: no art is loaded; an image is its name only. */
package net.bytten.inceptus.view

object Pictures {
  class Image(val name: String)
}
