/* Stand-in for the engine's inventory: items with their counts. */
package net.bytten.inceptus.player

import scala.collection.mutable
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.item.{GameItem, ItemRegistry}

class Inventory(engine: GameEngine) {
  private val counts = mutable.LinkedHashMap[GameItem, Int]()

  def getCount(item: GameItem): Int = counts.getOrElse(item, 0)
  def getCount(id: String): Int = getCount(ItemRegistry.generate(id))
  def contains(item: GameItem): Boolean = getCount(item) > 0
  def contains(id: String): Boolean = counts.keys.exists(_.id == id)
  /** Holds an item of the same id, whatever its state. */
  def containsMatching(item: GameItem): Boolean = contains(item.id)
  /** The held item of the same id, or null. */
  def getMatching(item: GameItem): GameItem = counts.keys.find(_.id == item.id).orNull
  def containsAny(ids: String*): Boolean = ids.exists(contains)
  def containsAny(ids: Iterable[String]): Boolean = ids.exists(contains)
  def getAny(ids: Array[String]): GameItem = getAny(ids: _*)
  def getAny(ids: String*): GameItem = counts.keys.find(i => ids.contains(i.id)).orNull

  def setCount(item: GameItem, n: Int): Unit = if (n > 0) counts(item) = n else counts -= item
  def give(item: GameItem): Unit = setCount(item, getCount(item) + 1)
  def remove(item: GameItem): Unit = if (contains(item)) {
    setCount(item, getCount(item) - 1)
    engine.print("take", item.id)
  }
  def remove(id: String): Unit = remove(ItemRegistry.generate(id))

  /** The items of one category (`tunic`, `potion`, `ammo`, ...), by name. */
  def getSortedView(category: String): Seq[GameItem] = counts.keys.filter(_.getCategory == category).toSeq.sortBy(_.getName)

  def items: Seq[(GameItem, Int)] = counts.toSeq

  /** The item bound to an action key, or null: each key is bound to the first item held (in the order given) that can be bound to it and is
   * not bound to an earlier key; null for none. */
  def getBinding(k: net.bytten.inceptus.util.Key): GameItem = bindings.getOrElse(k, null)
  private def bindings: Map[net.bytten.inceptus.util.Key, GameItem] = {
    var bound = Map[net.bytten.inceptus.util.Key, GameItem]()
    for (k <- Inventory.BindKeys) counts.keys.find(i => i.getBindSlots.contains(k) && !bound.values.exists(_ eq i))
      .foreach(i => bound += k -> i)
    bound
  }
  /** The bound items in key order, null for an empty key. */
  def getBoundItems: java.util.List[GameItem] =
    java.util.Arrays.asList(Inventory.BindKeys.map(getBinding): _*)
  /** The items of that category, in the order given. */
  def getDenseView(category: String): java.util.List[GameItem] =
    java.util.Arrays.asList(counts.keys.filter(_.getCategory == category).toSeq: _*)
}

object Inventory {
  import net.bytten.inceptus.util.Key._
  val BindKeys = Seq(ACTION_SWORD, ACTION_SHIELD, ACTION_X, ACTION_Y, ACTION_B)
}
