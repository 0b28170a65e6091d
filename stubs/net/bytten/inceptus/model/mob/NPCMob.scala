/* Stand-in for the engine's NPC mob. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.scripting.NPCEvent
import net.bytten.inceptus.view.Spriter

class NPCMob(id: String) extends Mob(id) {
  private var portrait: String = null
  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p

  private var compassioned, oncePerQuest = false
  /** Spared with compassion (the boss then drops its element). */
  def isCompassioned: Boolean = compassioned
  def setCompassioned(b: Boolean): Unit = compassioned = b
  def setOncePerQuest(b: Boolean): Unit = oncePerQuest = b
  private var bounds: net.bytten.gameutil.Rect2D = null
  def setBounds(r: net.bytten.gameutil.Rect2D): Unit = bounds = r

  private var floatingIcon: Spriter = null
  def setFloatingIcon(s: Spriter): Unit = floatingIcon = s
  private var physicalness = NPCMob.Physicalness.PHYSICAL
  def setPhysicalness(p: NPCMob.Physicalness.Value): Unit = physicalness = p
  /** Marks the NPC as interacted with by the player: its script gets an Interact event. */
  def setInteracted(b: Boolean): Unit =
    if (b) events.add(new NPCEvent.Interact(if (scene == null) null else scene.getPlayerMob))
  private var scriptData: NPCMob.INPCScriptData = null
  def getScriptData: NPCMob.INPCScriptData = scriptData
  def setScriptData(d: NPCMob.INPCScriptData): Unit = scriptData = d
}

object NPCMob {
  object Physicalness extends Enumeration { val PHYSICAL, ETHEREAL = Value }
  /** What a script keeps on its NPC between scene visits. */
  trait INPCScriptData extends java.io.Serializable
}
