/*
 * Scripts an arena NPC that turns to face the player on interaction, then gives Tressa's contact
 * during stage 1 or walks the beta-test quest from start through in-progress to finished dialogue.
 */
package scripts.minigame

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.NPCEvent
import scripts.misc.TressaQuest

class BattleArenaNPC extends NPCScript with TressaQuest {
  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/mystic")
    sprite.setSheetRow(0)
  }
  
  /**
   * A def, so the quest is looked up again on each use.
   */
  def arenaQuest = getQuest("beta-test")

  def behavior() = when {
    case _: NPCEvent.Interact =>
    val d = dialogue
    turnToFace(getPlayerMob(true).getPosition())
    // Stage 1 takes precedence over any arena quest state.
    if (isStage1) {
      d.sayRef("encounters/battlearena:tressaNumber")
      giveContact("tressa", tressaPhonePortrait, true)
    } else if (arenaQuest.isStarted)
    if (arenaQuest.isInProgress)
      d.sayRef("encounters/battlearena:duringQuest")
    else
      d.sayRef("encounters/battlearena:afterQuest")
    else {
      d.sayRef("encounters/battlearena:startQuest")
      arenaQuest.start()
    }
  }
}
