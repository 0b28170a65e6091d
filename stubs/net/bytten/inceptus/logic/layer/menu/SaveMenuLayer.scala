/* Stand-in for the engine's save menu (after a death, the game-over menu), written from the
 * scripts' calls: a menu of its choices, by string key; moving the selection wraps around. */
package net.bytten.inceptus.logic.layer.menu

import net.bytten.inceptus.GameEngine

class SaveMenuLayer(engine: GameEngine, val kind: SaveMenuLayer.Kind)
    extends MenuLayer(engine, SaveMenuLayer.menuOf(kind)) {
  protected def canSave(): Boolean = true
  protected def isPermadeath(): Boolean = false
  def getMusic(): String = null
  private var transparent = false
  /** Drawn see-through; nothing is drawn here. */
  def setTransparent(b: Boolean): Unit = transparent = b

  override def show(): Unit = {
    if (getMusic() != null) engine.print("music", getMusic())
    super.show()
  }

  /** Moves the selection by n, wrapping around: "[select] item". */
  def move(n: Int): Unit = {
    selection = Math.floorMod(selection + n, menu.getItems.size)
    engine.print("select", menu.getItems.get(selection).getName)
  }
}

object SaveMenuLayer {
  type Kind = Kind.Value
  object Kind extends Enumeration { val SAVE, DEATH = Value }

  def menuOf(kind: Kind): Menu = {
    val m = new Menu(if (kind == Kind.DEATH) "ui/saveMenu:gameOver" else "ui/saveMenu:save")
    for (key <- Seq("ui/saveMenu:continue", "ui/saveMenu:saveAndQuit", "ui/saveMenu:quit"))
      m.add(new MenuItem(key, new MenuItem.IListener { def onChoose(item: MenuItem): Unit = {} }))
    m
  }
}
