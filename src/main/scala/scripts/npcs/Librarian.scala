package scripts.npcs

import util.continuations._
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.misc.TressaQuest

trait Librarian extends CallableNPCCommon with TressaQuest {
  this: AdvancedScript[_] =>

  def portrait = "/dialogue/paige.json"

  def bookQuest = getQuest("find-books")

  def interact() = {
    def npc = npcScript.get.npc
    if (npcScript.isDefined) turnMobToFace(npc, getPlayerMob(true).getPosition)

    val paige = dialogue(portrait)
    // Finding her ends the search for the librarian; she then asks for her lost books.
    if (!bookQuest.isStarted) {
      paige.sayRef("story/paige:intro")
      getQuest("find-librarian").complete()
      bookQuest.start()
    } else paige.sayRef("story/paige:default")
    // Asked about Tressa in stage 3, she sends the player on to the bank.
    if (isStage3) {
      paige.sayRef("story/paige:tressa")
      setTressaLibraryVisit()
    } else cpsPass
  }
}
