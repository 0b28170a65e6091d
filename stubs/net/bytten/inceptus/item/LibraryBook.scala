/* Stand-in for the engine's lost library books: the items of category `book` in the item list. */
package net.bytten.inceptus.item

import scala.collection.JavaConverters._

class LibraryBook(val id: String) {
  def asItem: GameItem = ItemRegistry.generate(id)
}

class LibraryBookRegistry {
  lazy val assets: Seq[LibraryBook] = ItemRegistry.items.keySet.asScala.toSeq.sorted
    .filter(id => ItemRegistry.generate(id).getCategory == "book").map(new LibraryBook(_))
}
