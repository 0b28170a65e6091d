/* Stand-in for the engine's record of the lost library books: which dropped, which owned. */
package net.bytten.inceptus.player

import scala.collection.mutable
import net.bytten.inceptus.item.LibraryBook

class LibraryBooks {
  private val dropped, owned = mutable.LinkedHashSet[String]()

  def setDropped(book: LibraryBook, d: Boolean): Unit = if (d) dropped += book.id else dropped -= book.id
  def setOwned(book: LibraryBook, o: Boolean): Unit = if (o) owned += book.id else owned -= book.id
}
