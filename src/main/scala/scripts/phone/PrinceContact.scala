/*
 * Sets up the prince's phone contact: no answer if he is dead, a same-room reply if present,
 * otherwise the usual interaction.
 */
package scripts.phone

import scripts.npcs.Prince
import scripts.story.misc.Story

class PrinceContact extends PhoneContactScript with Prince with Story {

  override def contactInfo = Some("prince", portrait+":/default")
  override def contactNpcTag = Some("prince")

  override def call() = {
    val prince = dialogue(portrait)

    if (princeDead) {
      noAnswer()
    }
    else if (inSameRoom) {
      prince.sayRef("story/prince:telephoneSameRoom/0")
      // The follow-up line plays only when lanceNameClash holds; cpsPass fills the else branch.
      if (lanceNameClash) prince.sayRef("story/prince:telephoneSameRoom/1") else cpsPass
      true
    }
    else {
      interact()
      true
    }
  }
}
