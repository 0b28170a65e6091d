/*
 * Speaks the desk line for the boss of the level given as argument 0, naming that boss.
 */
package scripts.story

import assets.Strings
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Bosses

class SchoolDesk extends AdvancedScript[Block] with Bosses {
  def level = arg[Int](0)
  def bossName = Strings.get("story/school:names/"+getBossId(level))
  def bossGender = getBossGender(level)
  
  def run() = {
    val d = dialogue()
    val config = Strings.getJSON("story/school:desks/"+level)
    // An object entry splits the text by boss gender; otherwise the entry is the text itself.
    if (config.isObject) {
      d.sayRef("story/school:desks/"+level+"/"+bossGender,bossName)
    } else
      d.sayRef("story/school:desks/"+level,bossName)
  }
}
