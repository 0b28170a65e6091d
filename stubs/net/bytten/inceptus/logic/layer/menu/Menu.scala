/* Stand-in for the engine's menu: a title and its items, shown by a MenuLayer. */
package net.bytten.inceptus.logic.layer.menu

class Menu(var title: String) {
  private val items = new java.util.ArrayList[MenuItem]()

  def add(item: MenuItem): Unit = items.add(item)
  def getItems: java.util.List[MenuItem] = items
  def get(i: Int): MenuItem = items.get(i)
  def setText(t: String): Unit = title = t
  def size: Int = items.size
}
