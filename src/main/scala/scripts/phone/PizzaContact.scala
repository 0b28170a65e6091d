/*
 * Acts as the pizza phone contact: it reports on a pending delivery or takes a new order. call
 * checks for a queued "pizzaDelivery" event against the world timer. With none queued, it runs
 * showMenu, which pushes a fullscreen menu layer and calls waitUntilTop before reading whether a
 * pizza item was chosen. A confirmed order grants an achievement and queues the delivery orderTime
 * minutes ahead, with pizzaCost as its JSON payload.
 */
package scripts.phone

import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.inceptus.view.Pindxed
import net.bytten.json.JSON
import platform.PlatformAPI
import scripts.misc.TimedEvents

class PizzaContact extends PhoneContactScript with TimedEvents {
  def portrait = "/dialogue/pizza.json"

  override def contactInfo = Some("pizza", portrait+":/default")

  val orderTime = 40
  val pizzaCost = 10

  override def call() = {
    val pizza = dialogue(portrait)
    val pizzaTime = getEventTime("pizzaDelivery")
    val timeNow = getWorld.getWorldTimer.getTotal
    pizza.sayRef("telephone/triominoes:intro")
    if (pizzaTime.isDefined) {
      val timeLeft = pizzaTime.get - timeNow
      // A timeLeft under 120000 gives a value below 2 and picks the imminent line, as does an
      // overdue delivery, whose negative timeLeft goes below zero.
      val minutesLeft = timeLeft/60000
      if (minutesLeft < 2) {
        // Pizza will be here shortly
        pizza.sayRef("telephone/triominoes:statusUpdate/imminent")
      }
      else {
        // Pizza will arrive in N minutes
        pizza.sayRef("telephone/triominoes:statusUpdate/later", minutesLeft.toString)
      }
    }
    else {
      pizza.sayRef("telephone/triominoes:takeOrder", pizzaCost.toString)
      if (showMenu()) {
        pizza.sayRef("telephone/triominoes:confirmOrder", orderTime.toString)
        PlatformAPI.setAchievement("order_pizza")
        // While this event stays queued, later calls take the status branch instead of offering
        // the menu again.
        queueTimedEvent("pizzaDelivery", minutesFromNow(orderTime), Some(new JSON(pizzaCost)))
      }
    }
    pizza.sayRef("telephone/triominoes:signOff")
    true
  }

  def showMenu() = {
    val menu = new Menu("Pizza Menu")
    // Only the pizza items carry the confirm listener; Cancel has a null listener, so choosing it
    // leaves this false.
    var confirmed = false
    val confirm = new MenuItem.IListener {
      def onChoose(item: MenuItem) { confirmed = true }
    }
    menu add new MenuItem("Large Pepperoni", confirm)
    menu add new MenuItem("Large Vegetarian", confirm)
    menu add new MenuItem("Large Hawaiian", confirm)
    menu add new MenuItem("Large Pumpkin Chicken", confirm)
    menu add new MenuItem("Cancel", null)
    val menuLayer = new MenuLayer(getEngine, menu, Pindxed.swap4(new Pindxed))
    menuLayer.setPosition(MenuLayer.Position.FULLSCREEN)
    getEngine pushLayer menuLayer
    waitUntilTop()
    confirmed
  }
}
