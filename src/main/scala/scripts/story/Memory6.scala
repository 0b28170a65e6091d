/*
 * Plays memory 6 as a scripted fridge-menu scene that runs without player input. runMemory pauses,
 * then runMenuSequence builds a fridge menu of glitched items, two pizza rows and junk rows, and
 * pushes it. It then drives the selection with simulated key presses, opens an item submenu, and
 * moves the chosen entry to another slot before popping the menu. The CPS-annotated methods let
 * each sleep suspend the script between steps.
 */
package scripts.story

import assets.Strings
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.menu.MenuItem
import net.bytten.inceptus.util.Key
import scala.collection.JavaConversions._
import scala.util.continuations._
import net.bytten.inceptus.frontend.sprites.SpritesheetRegistry
import assets.Assets
import scripts.story.misc.Fridge.FridgeItemMenuLayer
import scripts.story.misc.Fridge.FridgeMenuLayer
import scripts.story.misc.MemoryScript

class Memory6 extends MemoryScript(6) {

  def runMemory(): Unit @cpsParam[Unit, Unit] = {
    sleep(1000)
    runMenuSequence()
    sleep(1000)
  }

  def runMenuSequence(): Unit @cpsParam[Unit, Unit] = {
    // [menu state: 
    //   I Chings (glitch)
    //   Binoculars (glitch)
    //   IOUs (glitch)
    //   Him-Shaped Trophy (glitch)
    //   Philomena's Patent (glitch)
    //   Event Horizon Error Log (glitch)
    //   Crime File (glitch)
    //   ?Missinglasses (glitch)
    //   (pizzabox icon)
    //   (pizzabox icon)
    //   (junk)
    //  ]
    
    val menu = new FridgeMenuLayer(getEngine, this)
    menu.getMenu.setText(Strings.get("story/memory6:fridge_title"))
    val spritesheets =
      Assets.getInstance().getRegistry(classOf[SpritesheetRegistry])
    val pizzaPic =
      spritesheets.get("pizzabox").getSprite(0, 0, 
          net.bytten.gameutil.Direction.O)

    val items = List(
        "I_CHING", "BINOCULARS", "IOU", "TROPHY", "PATENT", 
        "ERROR_LOG", "CRIME_FILE", "MISSINGLASSES"
      ).map {
        // Each id yields an item whose sprite and name feed one menu row.
        ItemRegistry.generate(_)
      }
    
    items.foreach { item =>
      // The glitch markup prefix is prepended to the item's display name.
      menu.add(new MenuItem(item.getSprite, 
        "#{glitch:true}" + item.getName, null, null))
    }
    // Both pizza rows reuse the memory 5 string and the same sprite, so they look identical.
    menu.add(new MenuItem(pizzaPic, 
        Strings.get("story/memory5:fridge_pizza"), null: String))
    menu.add(new MenuItem(pizzaPic, 
        Strings.get("story/memory5:fridge_pizza"), null: String))
    // Junk rows are text-only, one per sequence entry; an empty sequence adds none.
    Strings.getSequence("story/memory6:fridge_junk").foreach { junk =>
      menu.add(new MenuItem(junk, null: String))
    }
    
    // Pairs with sfxUnpause at the end to bracket the whole scene.
    menu.sfxPause()
    getEngine.pushLayer(menu)
    
    sleepTicks(50)
    
    // select different item
    cpsIterable(0 until 10).cforeach { _ =>
      menu.simulateKeyDown(Key.DOWN)
      sleepTicks(20)
    }
    cpsIterable(0 until 4).cforeach { _ =>
      menu.simulateKeyDown(Key.UP)
      sleepTicks(20)
    }
    
    menu.sfxConfirm()
    // Kept so the same row object can be reinserted later.
    val selectedItem = menu.getMenu.get(menu.getSelection)
    
    // item submenu
    val itemMenu =
      new FridgeItemMenuLayer(getEngine, this, 
          selectedItem.getText)
    getEngine.pushLayer(itemMenu)
    sleepTicks(100)
    
    // pick the second option
    itemMenu.setSelection(1)
    sleepTicks(20)
    
    itemMenu.sfxConfirm()
    // The submenu is popped before the fridge menu is edited.
    getEngine.popLayer(itemMenu)
    
    // 'remove' it
    menu.getMenu.getItems.remove(menu.getSelection)
    menu.setSelection(menu.getSelection - 1)
    cpsIterable(0 until 5).cforeach { _ =>
      menu.simulateKeyDown(Key.UP)
      sleepTicks(20)
    }
    // move back down
    menu.simulateKeyDown(Key.DOWN)
    sleepTicks(20)
    
    // 'place' it
    itemMenu.sfxConfirm()
    // Reinserting the removed object moves the row rather than duplicating it.
    menu.getMenu.getItems.insert(menu.getSelection, selectedItem)
    
    sleepTicks(50)
    getEngine.popLayer(menu)
    menu.sfxUnpause()
  }

}
