/* Stand-in for the engine's asset registry base: entries by id, filled from a data file; an
 * unknown id is an error. */
package net.bytten.assets

abstract class AbstractRegistry[T] {
  protected def entries: collection.Map[String, T]

  def get(id: String): T = entries.getOrElse(id, throw new IllegalArgumentException(
    getClass.getSimpleName + ": no such id: " + id))
  def has(id: String): Boolean = entries.contains(id)
}
