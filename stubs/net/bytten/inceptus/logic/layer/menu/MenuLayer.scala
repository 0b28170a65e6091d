/* Stand-in for the engine's menu layer: prints "[menu] title" and "  n. item"; `choose n` picks
 * item n (from 1), closes the menu and runs the item's listener. */
package net.bytten.inceptus.logic.layer.menu

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.Layer

class MenuLayer(engine: GameEngine, val menu: Menu, style: Int) extends Layer(engine) {
  def setPosition(p: MenuLayer.Position.Value): Unit = {}

  override def show(): Unit = {
    engine.print("menu", menu.title)
    for ((item, i) <- menu.items.zipWithIndex) engine.out.println("  " + (i + 1) + ". " + item.label)
  }

  override def choose(n: Int): Unit = {
    if (n < 1 || n > menu.size) engine.print("error", "no menu item " + n)
    else {
      close()
      val item = menu.items(n - 1)
      if (item.listener != null) item.listener.onChoose(item)
    }
  }
}

object MenuLayer {
  val BLACK_ON_WHITE = 0
  object Position extends Enumeration { val FULLSCREEN = Value }
}
