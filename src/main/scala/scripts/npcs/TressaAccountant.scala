/*
 * A quest banker exists in the scene only at Tressa stages 4 or 5. At stage 5 any interaction goes
 * straight to the authorised reply; otherwise the player must answer two text prompts correctly,
 * which records the bank visit and then gives the same reply.
 */
package scripts.npcs

import net.bytten.inceptus.scripting.NPCScript
import scripts.misc.TressaQuest
import scripts.story.misc.Story
import net.bytten.inceptus.scripting.NPCEvent.Interact
import net.bytten.inceptus.view.Pindxed
import scala.util.continuations._

class TressaAccountant extends NPCScript with Story with TressaQuest {
  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/random")
    sprite.setSheetRow(1)
    sprite.setColors(new Pindxed(0, 273, 1284, 1365))
    sprite.setAnimationSlowness(4)

    // This removal runs at init, so outside stages 4 and 5 the banker is gone before anyone can
    // interact.
    if (!isStage4 && !isStage5) getScene.removeMob(npc.id)
  }

  def behavior() { when {
    case Interact(_) => if (isStage5)
      interactAuthed()
    else
      interact()
  }}

  def interact(): Unit @cps[Unit] = {
    val d = dialogue
    d.sayRef("encounters/guildbank:tressaBanker/part1")
    // Two passphrases must be entered in turn before the account is opened
    inputText("") match {
      // The match ignores case, so "potter" also passes; any other answer ends the exchange with
      // the wrong line, and the player must interact again to retry.
      case x if x.equalsIgnoreCase("Potter") =>
        d.sayRef("encounters/guildbank:tressaBanker/part2")

        inputText("") match {
          case y if y.equalsIgnoreCase("Tunley") =>
            setTressaBankVisit()
            interactAuthed()
          case _ =>
            d.sayRef("encounters/guildbank:tressaBanker/wrong")
        }
      case _ =>
        d.sayRef("encounters/guildbank:tressaBanker/wrong")
    }
  }

  def interactAuthed(): Unit @cps[Unit] = {
    val d = dialogue
    d.sayRef("encounters/guildbank:tressaBanker/part3")
    // This runs on every authorised interaction, including each repeat visit at stage 5.
    giveContact("tressaguarantor", "/dialogue/tressaguarantor.json:/default")
  }
}
