/*
 * Sets up a sibling NPC from its sheet row, tag and a boolean first argument, and plays the
 * siblings' shared dialogue: the brothers' introduction that starts the quest, and a thank-you for
 * finding Tressa.
 */
package scripts.npcs

import scala.util.continuations._

import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.NPCScript

import scripts.misc.TressaQuest

abstract class AbstractSibling(sheetRow: Int, tag: String)
  extends NPCScript with TressaQuest {

  def inBusiness = arg[java.lang.Boolean](0)

  def initNPC() {
    npc.setTags(Array(tag))
    npc.setDirectional(true)
    sprite.setSheetName("npcs/siblings")
    sprite.setSheetRow(sheetRow)
    sprite.setAnimationSlowness(4)
    // In business, row 0 faces east, row 1 faces west and any other row faces south; otherwise
    // every sibling faces south.
    if (inBusiness) {
      npc.setDirectionFacing(sheetRow match {
        case 0 => Direction.E
        case 1 => Direction.W
        case _ => Direction.S })
    }
    else {
      npc.setDirectionFacing(Direction.S)
    }
  }

  def introduceBrothers() = {
    val d = dialogue
    // The get calls assume mobs tagged potter and tunley are both present.
    val potter = findMob("potter").get
    val tunley = findMob("tunley").get
    turnMobToFace(potter, getPlayerMob.getPosition)
    turnMobToFace(tunley, getPlayerMob.getPosition)
    jumpAndWait(potter)
    d.sayRef("encounters/siblings:introducePotter")
    jumpAndWait(tunley)
    d.sayRef("encounters/siblings:introduceTunley")
    sleep(500)
    d.sayRef("encounters/siblings:startQuest")
    sleep(500)
    d.sayRef("encounters/siblings:firstHint")
  }

  def thankForFindingTressa() = {
    val d = dialogue
    d.sayRef("encounters/siblings:thanksForFindingTressa")
  }
}
