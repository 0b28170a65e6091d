/* Stand-in for the engine's asset registry base: looks assets up by id. */
package net.bytten.assets

abstract class AbstractRegistry[T] {
  def get(id: String): T
}
