// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil

import java.util.Random

/**
 * Random picks. A Scala object because uniformChoice needs overloads for varargs, an Array,
 * a java.util.Collection and an immutable Scala Seq (a Java class cannot have both T... and
 * T[]); Java sees static forwarders. Empty inputs throw IllegalArgumentException.
 */
object RandUtil {

  /** One of the arguments, each equally likely. */
  def uniformChoice[T](r: Random, options: T*): T = {
    require(options.nonEmpty, "uniformChoice: no options")
    options(r.nextInt(options.size))
  }

  /** One element of the array, each equally likely. */
  def uniformChoice[T](r: Random, options: Array[T]): T = {
    require(options.length > 0, "uniformChoice: no options")
    options(r.nextInt(options.length))
  }

  /** One element of the collection (in its iteration order), each equally likely. */
  def uniformChoice[T](r: Random, options: java.util.Collection[T]): T = {
    require(!options.isEmpty, "uniformChoice: no options")
    val i = r.nextInt(options.size)
    options match {
      case l: java.util.List[T @unchecked] => l.get(i)
      case _ =>
        val it = options.iterator
        var k = 0
        while (k < i) { it.next(); k += 1 }
        it.next()
    }
  }

  /**
   * One element of an immutable Scala sequence (List, Vector, Range, for-yield over a Range...),
   * each equally likely. Deliberately immutable.Seq rather than Iterable or collection.Seq:
   * those are supertypes of the varargs parameter type, which makes calls without an expected
   * result type ambiguous; without this overload a List would bind to the varargs version as a
   * single option.
   */
  def uniformChoice[T](r: Random, options: scala.collection.immutable.Seq[T]): T = {
    require(options.nonEmpty, "uniformChoice: no options")
    options(r.nextInt(options.size))
  }

  /**
   * Weighted pick: each key is chosen with probability weight / total weight (iteration order
   * of the map decides which key a given draw lands on). Keys with weight <= 0 are never chosen.
   */
  def choice[T](r: Random, weights: java.util.Map[T, java.lang.Double]): T = {
    var total = 0.0
    val it0 = weights.values.iterator
    while (it0.hasNext) { val w: Double = it0.next(); if (w > 0) total += w }
    require(total > 0, "choice: no option with positive weight")
    var x = r.nextDouble() * total
    var last: Option[T] = None
    val it = weights.entrySet.iterator
    while (it.hasNext) {
      val e = it.next()
      val w: Double = e.getValue
      if (w > 0) {
        if (x < w) return e.getKey
        x -= w
        last = Some(e.getKey)
      }
    }
    last.get // only reached through rounding error
  }

  /** A new list holding the items in random order; the input is left alone. */
  def shuffled[T](r: Random, items: java.util.Collection[T]): java.util.List[T] = {
    val out = new java.util.ArrayList[T](items)
    java.util.Collections.shuffle(out, r)
    out
  }

  /** A new generator seeded from r, for a separate stream that stays reproducible. */
  def sub(r: Random): Random = new Random(r.nextLong())

  /** A generator whose seed depends only on obj's hashCode (stable for strings). */
  def deterministicObj(obj: Any): Random = new Random(if (obj == null) 0L else obj.hashCode.toLong)
}
