/* Stand-in for the engine's menu layer: on top it prints `[menu] title` and one `  n. item` line
 * an item; the runner's `choose n` picks item n, and the layer closes when that item's choose()
 * returns true. */
package net.bytten.inceptus.logic.layer.menu

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.Layer
import net.bytten.inceptus.view.Pindxed

class MenuLayer(engine: GameEngine, var menu: Menu, var colors: Pindxed) extends Layer(engine) {
  def this(engine: GameEngine, menu: Menu) = this(engine, menu, MenuLayer.BLACK_ON_WHITE)

  private var music: String = null
  private var showMoney = false
  var spacing = 1.0
  var position = MenuLayer.Position.CENTER
  var selection = 0

  def setMusic(id: String): Unit = music = id
  def setShowMoney(show: Boolean): Unit = showMoney = show
  def setSpacing(s: Double): Unit = spacing = s
  def setPosition(p: MenuLayer.Position.Value): Unit = position = p
  def setColors(c: Pindxed): Unit = colors = c
  def setSelection(i: Int): Unit = selection = i
  /** The description box under the menu. */
  def setItemDescription(text: String): Unit = engine.print("description", text)
  /** Sound effects of the scene pause while the menu is up; no sound is played here. */
  def sfxPause(): Unit = {}
  def sfxUnpause(): Unit = {}

  override def show(): Unit = {
    if (music != null) engine.print("music", music)
    engine.print("menu", menu.title)
    if (showMoney) engine.print("money", String.valueOf(engine.getPlayerData.getCoins))
    for (i <- 0 until menu.getItems.size) engine.out.println("  " + (i + 1) + ". " + menu.getItems.get(i).getName)
  }

  def getMenu: Menu = menu
  def getSelection: Int = selection
  def sfxConfirm(): Unit = engine.print("sound", "menu_confirm")

  /** A key press: up and down move the selection (stopping at the ends), action chooses; true when
   * the layer used the key. */
  override def onKeyDown(k: net.bytten.inceptus.util.Key): Boolean = {
    import net.bytten.inceptus.util.Key._
    k match {
      case UP | DOWN =>
        selection = math.max(0, math.min(menu.getItems.size - 1, selection + (if (k == UP) -1 else 1)))
        engine.print("select", menu.getItems.get(selection).getName)
        true
      case CONFIRM => choose(selection + 1); true
      case _ => false
    }
  }

  override def choose(n: Int): Unit =
    if (n < 1 || n > menu.getItems.size) engine.print("error", "no menu item " + n)
    else {
      selection = n - 1
      if (menu.getItems.get(selection).choose()) close()
    }
}

object MenuLayer {
  object Position extends Enumeration { val CENTER, FULLSCREEN = Value }
  val BLACK_ON_WHITE = new Pindxed(0, 0, 1092, 1092)
}
