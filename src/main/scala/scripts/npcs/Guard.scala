/*
 * Sets up a guard NPC that can speak a dialogue line named by its optional first script argument,
 * and that speeds up and walks off when sent FleeMessage.
 */
package scripts.npcs

import net.bytten.inceptus.model.mob.NPCMob

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.NPCEvent.{Interact,Message}

case object FleeMessage

object Guard {

  def setupNPC(npc: NPCMob) {
    val sprite = npc.getSpriter()
    npc.setDirectional(true)
    sprite.setSheetName("npcs/guard")
    sprite.setSheetRow(0)
  }
}

class Guard extends NPCScript {

  def dialogueRef: Option[String] = {
    if (getArgs().length > 0)
      Some(arg[String](0))
    else None
  }
  def guardPortrait = "/dialogue/guard.json"

  override def initNPC() = Guard.setupNPC(npc)

  def guardD = dialogue(guardPortrait)

  def behavior() = {
    // With no argument no Interact handler is registered, so talking to the guard does nothing;
    // the flee handler is registered either way.
    if (dialogueRef.isDefined) {
      when {
        case Interact(_) => guardD.sayRef(dialogueRef.get)
      }
    }

    when {
      case Message(FleeMessage, _) =>
        // Each FleeMessage multiplies the current speed, so a base of 0.1 becomes 0.15, then 0.225
        // on a second message.
        npc.setBaseSpeed(npc.getBaseSpeed * 1.5)
        walkOff()
    }
  }

}
