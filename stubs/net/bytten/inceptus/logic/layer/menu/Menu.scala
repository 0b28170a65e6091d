/* Stand-in for the engine's menu: a title and items, each with a listener run when chosen. */
package net.bytten.inceptus.logic.layer.menu

import scala.collection.mutable.ArrayBuffer

class Menu(val title: String) {
  val items = ArrayBuffer[MenuItem]()
  def add(item: MenuItem): Unit = items += item
  def size: Int = items.size
}

class MenuItem(val label: String, val listener: MenuItem.IListener)

object MenuItem {
  trait IListener {
    def onChoose(item: MenuItem): Unit
  }
}
