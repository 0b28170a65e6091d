/*
 * Base for phone contacts: run wraps the subclass's call in phoneCall with contactInfo, then
 * passes any number that call left in followUpCall to makeCall, chaining one call into the next.
 */
package scripts.phone

import scripts.misc.PhoneUtil
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scala.util.continuations._

abstract class PhoneContactScript extends AdvancedScript[GameObject] with PhoneUtil {

  def contactInfo: Option[(String,String)] = None
  def contactNpcTag: Option[String] = None
  def numberUsed = arg[Int](0)

  def call(): Boolean@cps[Unit]

  def noAnswer() = {
    ring()
    showText("There was no answer.")
    false
  }

  var followUpCall: Option[Int] = None
  override def run() = {
    phoneCall(contactInfo) {
      call()
    }
    if (followUpCall.isDefined)
      makeCall(followUpCall.get)
    else cpsPass
  }

  def findContactNpc() = {
    if (contactNpcTag.isEmpty) None
    else findMob(contactNpcTag.get)
  }
  def inSameRoom = findContactNpc().isDefined

}
