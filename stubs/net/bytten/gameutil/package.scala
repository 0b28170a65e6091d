// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten

/**
 * Lets Scala scripts write `Vec2D(x, y)` as well as `new Vec2D(x, y)`.
 *
 * Vec2D is a Java class (so Java code can read its public x/y fields), and Scala cannot call
 * a Java static `apply` through the class name, nor give a Java class a companion object. So
 * the term `Vec2D` is supplied here instead. In Scala this value replaces the Java statics of
 * Vec2D, which is why it repeats ZERO; Java code still uses Vec2D.ZERO directly.
 */
package object gameutil {
  final class Vec2DFactory private[gameutil] () {
    def apply(x: Double, y: Double): net.bytten.gameutil.Vec2D = new net.bytten.gameutil.Vec2D(x, y)
    val ZERO: net.bytten.gameutil.Vec2D = new net.bytten.gameutil.Vec2D(0, 0)
  }
  val Vec2D: Vec2DFactory = new Vec2DFactory
}
