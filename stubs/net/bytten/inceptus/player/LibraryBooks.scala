/* Stand-in for the engine's record of the lost library books: which dropped, which owned. */
package net.bytten.inceptus.player

import scala.collection.mutable
import scala.collection.JavaConverters._
import net.bytten.inceptus.item.{LibraryBook, LibraryBookRegistry}

class LibraryBooks(inventory: Inventory = null) {
  private lazy val books = new LibraryBookRegistry().assets
  private val dropped, owned = mutable.LinkedHashSet[String]()
  /** The lost book the shopkeeper holds for sale, if any. */
  private var withShopKeeper: LibraryBook = null

  def getBookWithShopKeeper: LibraryBook = withShopKeeper
  def setBookWithShopKeeper(book: LibraryBook): Unit = withShopKeeper = book

  def setDropped(book: LibraryBook, d: Boolean): Unit = if (d) dropped += book.id else dropped -= book.id
  def setOwned(book: LibraryBook, o: Boolean): Unit = if (o) owned += book.id else owned -= book.id

  def getUndroppedLostBooks: java.util.List[LibraryBook] = books.filterNot(b => dropped(b.id)).asJava
  /** The books the player owns: marked owned, or in the inventory. */
  def getOwnedLostBooks: java.util.List[LibraryBook] =
    books.filter(b => owned(b.id) || (inventory != null && inventory.contains(b.id))).asJava
}
