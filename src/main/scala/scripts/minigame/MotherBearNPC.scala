/*
 * Scripts a recoloured directional bear NPC; interacting freezes the player, turns the NPC toward
 * them and speaks a line picked by goldilocksCaught.
 */
package scripts.minigame

import java.util.Random
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.npcs.RandomTownNPC
import scripts.story.misc.Story

class MotherBearNPC extends NPCScript with Story {
  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/random-ursine")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)

    // Seeding Random from a fixed string's hashCode gives the colour helper the same seed on every
    // run, so its random draws repeat.
    sprite.setColors(RandomTownNPC.baseRandomBearColors(new Random("mother2".hashCode)))
  }

  def behavior() {
    when { case NPCEvent.Interact() => withPlayerFrozen {
      turnToFace(getPlayerMob(true).getPosition)
      val d = dialogue
      if (goldilocksCaught) d.sayRef("encounters/bear-cottage:mother/complete")
      else d.sayRef("encounters/bear-cottage:mother/notStarted")
    }}
  }
}
