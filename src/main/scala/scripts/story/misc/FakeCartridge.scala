/*
 * An inert NPC prop that shows a non-directional, always-animating cartridge sprite tagged
 * "cartridge".
 */
package scripts.story.misc

import net.bytten.inceptus.scripting.NPCScript

class FakeCartridge extends NPCScript {
  override def initNPC(): Unit = {
    npc.setDirectional(false)
    npc.setTags(Array[String]("cartridge"))
    npc.setAnimateRegardless(true)
    sprite.setSheetName("items/cartridge")
  }

  override def behavior(): Unit = {
  }
}
