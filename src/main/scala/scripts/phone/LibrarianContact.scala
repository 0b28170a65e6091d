/*
 * Answers phone calls to the paige contact: a laughing same-room line unless the call is forced,
 * the normal interaction once bookQuest has started, and otherwise whatever noAnswer returns.
 */
package scripts.phone

import scripts.npcs.Librarian
import scala.util.continuations._

class LibrarianContact extends PhoneContactScript with Librarian {
  override def contactInfo = Some("paige", portrait + ":/default")
  override def contactNpcTag: Some[String] = Some("paige")

  /**
   * The second call argument is read only when present, so a call without it is never forced.
   */
  def forceCall: Boolean = if(args.size > 1) arg[java.lang.Boolean](1) else false
  override def call() = {
    if(inSameRoom && !forceCall) {
      dialogue(portrait).emoteSayRef("laughing", "story/paige:telephoneSameRoom")
      true
    } else if(bookQuest.isStarted) {
      interact()
      true
    } else {
      noAnswer()
    }
  }
}
