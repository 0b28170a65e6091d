/*
 * An inert NPC prop tagged "power". It shows the row of the powers sheet given by the script's
 * first Int argument.
 */
package scripts.story.misc

import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.scripting.NPCScript

class FakePower extends NPCScript {
  def index = arg[Int](0)

  override def initNPC(): Unit = {
    npc.setDirectional(false)
    npc.setTags(Array[String]("power"))
    npc.setAnimateRegardless(true)
    // Unlike FakeCartridge and FakeMemory, this prop is set ETHEREAL.
    npc.setPhysicalness(Physicalness.ETHEREAL)
    sprite.setSheetName("items/powers")
    sprite.setSheetRow(index)
  }

  override def behavior(): Unit = {
  }
}
