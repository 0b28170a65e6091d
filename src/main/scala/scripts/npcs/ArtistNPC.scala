/*
 * Artist NPC that sets its tag, directional sprite sheet and animation speed, then answers every
 * Interact event with the Artist dialogue.
 */
package scripts.npcs

import java.util.Arrays

import scala.util.continuations._

import net.bytten.inceptus.scripting.NPCEvent.Interact
import net.bytten.inceptus.scripting.NPCScript

class ArtistNPC extends NPCScript with Artist {
  def initNPC() {
    npc.setDirectional(true)
    npc.setTags(Arrays.asList("jay"))
    sprite.setSheetName("npcs/artist")
    sprite.setAnimationSlowness(4)
  }

  def behavior() {
    when { case e: Interact => interact() }
  }
}
