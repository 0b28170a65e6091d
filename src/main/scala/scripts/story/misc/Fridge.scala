/*
 * Builds menu layers that a script drives instead of the player: real key presses are ignored, the
 * script injects keys through simulateKeyDown, and each tick also advances the owning script. One
 * subclass is a fullscreen list the script fills with add, the other a fixed per-item action menu.
 */
package scripts.story.misc

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.menu.{MenuItem, Menu, MenuLayer}
import net.bytten.inceptus.scripting.IScript
import net.bytten.inceptus.util.Key
import assets.Strings

object Fridge {
  class FakeMenuLayer(engine: GameEngine, script: IScript[_])
  extends MenuLayer(engine, null) {
    /**
     * Returning false discards every real key, so only simulateKeyDown can move the selection.
     */
    override def onKeyDown(k: Key) = false
    def simulateKeyDown(k: Key) = super.onKeyDown(k)
    override def tick() {
      super.tick()
      // Running the script after the menu's own tick lets it react to the state just updated.
      script.tick()
    }

    def add(mi: MenuItem) {
      menu.add(mi)
    }
    def getItems() = menu.getItems
  }

  class FridgeMenuLayer(engine: GameEngine, script: IScript[_])
  extends FakeMenuLayer(engine, script) {
    menu = new Menu(Strings.get("story/memory5:fridge_title"))
    setSpacing(1.5)
    setPosition(MenuLayer.Position.FULLSCREEN)
    setColors(MenuLayer.BLACK_ON_WHITE)
    setSelection(0)
  }

  class FridgeItemMenuLayer(engine: GameEngine, script: IScript[_],
                            itemName: String)
  extends FakeMenuLayer(engine, script) {
    menu = new Menu(Strings.get("story/memory5:fridge_toss_menu", itemName))
    // The items carry null actions, so choosing one runs nothing on its own.
    menu.add(new MenuItem(Strings.get("story/memory5:fridge_use"), null))
    menu.add(new MenuItem(Strings.get("story/memory5:fridge_sort"), null))
    menu.add(new MenuItem(Strings.get("story/memory5:fridge_toss"), null))
    menu.add(new MenuItem(Strings.get("ui/common:cancel"), null))
  }
}
