/*
 * Plays the operator greeting, then shows a fullscreen menu of contacts read from a JSON asset and
 * waits for a choice. The chosen number goes into followUpCall, which the inherited run dials
 * after this call; Cancel leaves it None.
 */
package scripts.phone

import net.bytten.inceptus.logic.layer.menu.MenuItem.IListener
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.inceptus.view.Pindxed

import scala.util.continuations._
import net.bytten.inceptus.player.PhoneContact
import assets.Assets
import net.bytten.assets.JSONLoader

class OperatorContact extends PhoneContactScript {

  def portrait = "/dialogue/operator.json"
  override def contactInfo = Some(("operator", portrait + ":/default"))
  override def call() = {
    val operator = dialogue(portrait)
    operator.sayRef("telephone/operator:intro")
    // Stored in the inherited field rather than a local so run can dial it once the call ends.
    followUpCall = showMenu()
    if (followUpCall.isDefined)
      operator.sayRef("telephone/operator:confirmConnection")
    else
      operator.sayRef("telephone/operator:cancelConnection")
    true
  }

  def showMenu() = {

    val menu = new Menu("Telephone Operator")
    var choice: Option[Int] = None

    val contacts = Assets.getInstance().getLoader(classOf[JSONLoader])
        .get("/data/operatorcontacts.json")
        .asArray map (PhoneContact.fromJSON _)
    contacts foreach { (contact: PhoneContact) =>
      val portrait = contact.getPortrait
      val name = contact.getName+
          " ("+contact.getConfig.numberFullString()+")"
      val number = contact.getConfig.number
      menu.add(new MenuItem(portrait, name, new IListener {
        override def onChoose(item: MenuItem) {
          // Writes the local var captured by showMenu, which returns it after waitUntilTop.
          choice = Some(number)
        }
      }))
    }
    // Cancel has no listener, so picking it leaves choice as None.
    menu.add(new MenuItem("Cancel", null.asInstanceOf[IListener]))
    val menuLayer = new MenuLayer(getEngine, menu,
      Pindxed.swap4(new Pindxed))
    menuLayer.setPosition(MenuLayer.Position.FULLSCREEN)
    getEngine.pushLayer(menuLayer)
    waitUntilTop()
    choice
  }

}
