/*
 * Lets a script place and run phone calls: makeCall resolves a dialed number to a contact config,
 * falling back to the "default" contact, then starts that contact's script with the number
 * prepended as an argument, while phoneCall frames a call body with ring and hang-up dialogue.
 */
package scripts.misc

import scala.util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.player.{PhoneContactConfig, PhoneContactRegistry}
import assets.Assets

trait PhoneUtil {
  this: AdvancedScript[_] =>

  // Rings, runs the call body, and on success hangs up and hands over the contact, if one is given.
  def phoneCall(contactInfo: Option[(String,String)])(code: => Boolean @cps[Unit]): Unit @cps[Unit] = {
    ring()
    // The by-name body runs only after ringing; if it returns false, there is no hang-up and no
    // contact handover.
    val success = code
    if (success) {
      hangUp()
      if (contactInfo.isDefined)
        giveContact(contactInfo.get._1, contactInfo.get._2)
      else ()
    } else ()
  }

  def hangUp(): Unit @cps[Unit] =
    dialogue("/dialogue/misc.json").sayRef("telephone/telephone:hangUp")

  def ring(): Unit @cps[Unit] = {
    playSound("ringtone")
    dialogue("/dialogue/misc.json").sayRef("telephone/telephone:ring")
  }

  def makeCall(number: Int): Unit = {
    val contacts = Assets.getInstance().getRegistry(classOf[PhoneContactRegistry])
    var contact = contacts.opt(number)
    // A null from opt means the number has no contact of its own, so the "default" contact handles
    // the call.
    if (contact == null) {
      contact = contacts.get("default")
    }
    makeCall(contact, number)
  }

  def makeCall(contact: PhoneContactConfig, numberUsed: Int): Unit = {
    val script = contact.script(getScene)
    script.prependArg(numberUsed)
    script.startScript(getWorld(), getScene(), null)
  }
}
