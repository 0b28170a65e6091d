/*
 * An inert NPC prop tagged "memory". Its sprite row on the elements sheet is chosen by the
 * script's first argument.
 */
package scripts.story.misc

import net.bytten.inceptus.scripting.NPCScript

class FakeMemory extends NPCScript {

  /**
   * The first script argument, read as an Int, used as the sheet row.
   */
  def index = arg[Int](0)

  override def initNPC(): Unit = {
    npc.setDirectional(false)
    npc.setTags(Array[String]("memory"))
    npc.setAnimateRegardless(true)
    sprite.setSheetName("items/elements")
    sprite.setSheetRow(index)
  }

  override def behavior(): Unit = {
  }
}
