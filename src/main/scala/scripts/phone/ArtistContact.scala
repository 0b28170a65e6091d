/*
 * Phone contact whose call speaks a fixed line when both share a room, otherwise runs interact(),
 * and always returns true.
 */
package scripts.phone

import scripts.npcs.Artist

class ArtistContact extends PhoneContactScript with Artist {
  override def contactInfo = Some(("remy", portrait+":/default"))
  override def contactNpcTag = Some("jay")
  override def call() = {
    val remy = dialogue(portrait)
    if (inSameRoom) remy.sayRef("encounters/devs:telephoneSameRoom/remy")
    else interact()
    true
  }
}
