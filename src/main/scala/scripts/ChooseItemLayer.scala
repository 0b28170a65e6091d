/*
 * Builds a fullscreen menu listing the player's inventory items of one category in sorted order,
 * each shown with its sprite and display name, followed by a cancel entry. Choosing an item entry
 * stores that item in choice. Choosing cancel leaves choice unset. Tunic and potion items show
 * their real name only when the player knows their description.
 */
package scripts

import assets.Strings
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.item.{TunicPotion, GameItem}
import net.bytten.inceptus.item.TunicPotion.{Potion, Tunic}
import net.bytten.inceptus.logic.layer.menu.MenuItem.IListener
import net.bytten.inceptus.logic.layer.menu.MenuLayer.Position
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.inceptus.model.mob.ISpriter
import net.bytten.inceptus.player.PlayerData
import scala.collection.JavaConversions._

class ChooseItemLayer(engine:GameEngine, playerData:PlayerData,
                      title:String, itemCategory:String)
  extends MenuLayer(engine, new Menu(title), MenuLayer.BLACK_ON_WHITE) {

  /**
   * Stays null until an item entry is chosen, so callers can treat null as a cancelled choice.
   */
  var choice:GameItem = null
  val items = playerData.getInventory.getSortedView(itemCategory)

  for (item <- items) {

    val name = getName(item)

    val menuItem = new MenuItem(getSpriter(item), name, null, new IListener {
      override def onChoose(menuItem: MenuItem): Unit = choice = item
    })
    menu.add(menuItem)
  }
  // Added after the loop, so cancel is always the last entry.
  menu.add(new MenuItem(Strings.get("ui/common:cancel"), null))

  setPosition(Position.FULLSCREEN)
  setSpacing(1.5)

  def getName(tp:TunicPotion, isTunic:Boolean): String = {
    // Unknown descriptions fall back to the description rendered as a tunic or potion label.
    val known = playerData.getKnownDescriptions.contains(tp.getDescription)
    if (known)
      tp.getName
    else if (isTunic)
      tp.getDescription.asTunic
    else
      tp.getDescription.asPotion
  }

  def getName(item:GameItem): String = item.getModifier match {
    case t: Tunic  => getName(t.getTunicPotion, isTunic = true)
    // Tunics show no count, but potions and other items add one, e.g. "Name (3)".
    case p: Potion => getName(p.getTunicPotion, isTunic = false) + " (" +
                      playerData.getInventory.getCount(item) + ")"
    case _         => item.getModifiedName +
                      " (" + playerData.getInventory.getCount(item) + ")"
  }

  def getSpriter(item:GameItem): ISpriter = item.getModifier match {
    case t: Tunic  => t.getTunicPotion.createTunicSpriter
    case p: Potion => p.getTunicPotion.createPotionSpriter
    case _         => item.getSprite
  }
}
