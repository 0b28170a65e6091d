/*
 * Answers phone calls to the maxwell contact: after the maxwellSaved flag, a same-room line or the
 * normal interaction; before it, a plea line that also starts save-maxwell if it hasn't started.
 */
package scripts.phone

import scripts.npcs.Maxwell
import scala.util.continuations._

class MaxwellContact extends PhoneContactScript with Maxwell {
  override def contactInfo = Some("maxwell", portrait + ":/default")
  override def contactNpcTag: Some[String] = Some("maxwell")

  override def call() = {
    val maxwell = dialogue(portrait)

    if(questFlag("maxwellSaved")) {
      if(inSameRoom) maxwell.sayRef("story/maxwell:telephoneSameRoom")
      else interact()
    } else {
      maxwell.sayRef("story/maxwell:saveMe")
      if(!getQuest("save-maxwell").isStarted) getQuest("save-maxwell").start
    }

    // Every branch reports the call as answered.
    true
  }
}
