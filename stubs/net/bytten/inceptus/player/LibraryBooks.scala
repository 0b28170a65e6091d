/* Stand-in for the engine's record of the library's lost books: the items of category
 * "lostBook" in the item list, each dropped somewhere in the world or not, owned or not. */
package net.bytten.inceptus.player

import scala.collection.JavaConverters._
import net.bytten.inceptus.item.{GameItem, ItemRegistry}

class LostBook(val id: String) {
  def asItem: GameItem = ItemRegistry.generate(id)
  override def toString: String = id
}

class LibraryBooks(inventory: Inventory) {
  private lazy val books = ItemRegistry.items.keySet.asScala.toList.sorted
    .filter(id => ItemRegistry.generate(id).getCategory == "lostBook").map(new LostBook(_))
  private val dropped, owned = scala.collection.mutable.Set[String]()

  def setDropped(book: LostBook, b: Boolean): Unit = if (b) dropped += book.id else dropped -= book.id
  def setOwned(book: LostBook, b: Boolean): Unit = if (b) owned += book.id else owned -= book.id
  def getUndroppedLostBooks: java.util.List[LostBook] = books.filterNot(b => dropped(b.id)).asJava
  /** Books the player owns: marked owned or in the inventory. */
  def getOwnedLostBooks: java.util.List[LostBook] = books.filter(b => owned(b.id) || inventory.contains(b.id)).asJava
}
