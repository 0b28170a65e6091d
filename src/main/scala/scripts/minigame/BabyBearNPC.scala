/*
 * Scripts a directional NPC that, when the player interacts, freezes them, turns to face them and
 * speaks one of two lines chosen by the goldilocksCaught story flag.
 */
package scripts.minigame

import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.story.misc.Story

class BabyBearNPC extends NPCScript with Story {
  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/bu")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)
  }

  def behavior() {
    when { case NPCEvent.Interact() => withPlayerFrozen {
      turnToFace(getPlayerMob(true).getPosition)
      val d = dialogue
      // Only this flag picks the line, so there is no in-between dialogue.
      if (goldilocksCaught) d.sayRef("encounters/bear-cottage:baby/complete")
      else d.sayRef("encounters/bear-cottage:baby/notStarted")
    }}
  }
}
