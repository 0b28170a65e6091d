/*
 * Gives a school-kid NPC whose first script argument, a level, picks a boss id through getBossId,
 * and that id drives both its sprite row and the string paths it speaks. initNPC sets up a
 * neutral, animated, north-facing NPC that appears once per quest. On interaction, a JSON flag
 * under the boss's entry chooses between emoted dialogue from the schoolkids file and plain
 * speech.
 */
package scripts.story

import assets.Strings
import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.story.misc.Bosses

/**
 * @arg level
 */
class SchoolKid extends NPCScript with Bosses {

  def level = arg[Int](0)
  def bossName = getBossId(level)
  /**
   * Maps the boss id to a sprite-sheet row, so "catsiel" gives row 7; any unlisted id falls back
   * to row 0, the same row as "azraflail".
   */
  def bossIndex = bossName match {
    case "azraflail"    => 0
    case "crabaddon"    => 1
    case "headraniel"   => 2
    case "sandolphin"   => 3
    case "tentaluchus"  => 4
    case "hatasiah"     => 5
    case "santaquiel"   => 6
    case "catsiel"      => 7
    case _              => 0
  }

  def initNPC() {
    npc.setAnimateRegardless(true)
    npc.setAlignment(Alignment.NEUTRAL)
    npc.setDirectional(true)
    npc.setDirectionFacing(Direction.N)
    npc.setAnimated(true)
    npc.setOncePerQuest(true)

    sprite.setSheetName("npcs/schoolkid")
    sprite.setSheetRow(bossIndex)
    sprite.setAnimationSlowness(3)
  }

  def behavior() {
    when {
      case _: NPCEvent.Interact =>
        val config = Strings.getJSON("story/school:children/" + bossName)
        if (config.getBoolean("dialogue")) {
          dialogue("/dialogue/schoolkids.json")
            .emoteSayRef(bossName, s"story/school:children/$bossName/text")
        } else
          dialogue.sayRef(s"story/school:children/$bossName/text")
    }
  }
}
