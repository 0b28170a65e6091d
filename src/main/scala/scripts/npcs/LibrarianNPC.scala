/*
 * Sets up a librarian NPC's sprite and tags, reacts to player interaction, and offers a
 * look-around routine that ends facing the player.
 */
package scripts.npcs

import java.util.Arrays

import net.bytten.inceptus.scripting._
import net.bytten.inceptus.scripting.NPCEvent.Interact

import scala.util.continuations._

import scripts.misc.TimedEvents

class LibrarianNPC extends NPCScript with Librarian with TimedEvents {

  def initNPC() {
    val sprite = npc.getSpriter()
    npc.setDirectional(true)
    npc.setTags(Arrays.asList("paige"))
    sprite.setSheetName("npcs/librarian")
  }
  def behavior() {
    // Only Interact events trigger a response here.
    when { case e: Interact => interact() }
  }

  override def npcDialogueConfig = Some(portrait)

  /**
   * The cpsParam type lets the sleep calls suspend the script between turns.
   */
  def checkCoastIsClear(): Unit @cpsParam[Unit, Unit] = {
    turn(new Clockwise())
    sleep(500)
    turn(new Anticlockwise(), 2)
    sleep(500)
    turnToFace(getPlayerMob(true).getPosition)
  }
}
