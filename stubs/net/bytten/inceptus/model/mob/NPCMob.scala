/* Stand-in for the engine's NPC mob. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.scripting.NPCEvent
import net.bytten.inceptus.view.Spriter

class NPCMob(id: String) extends Mob(id) {
  /** A new NPC standing where that mob stands, looking the same way, with its tags. */
  def this(id: String, like: Mob) = {
    this(id)
    setPosition(like.getPosition); setDirectionFacing(like.getDirectionFacing); setTags(like.getTags)
    getSpriter.setSheetName(like.getSpriter.getSheetName)
  }
  /** Its logic: walking a path (state 1) when given a pathing callback. */
  private val logic = new net.bytten.inceptus.logic.mob.NPCMobLogic
  override def logicCache(): AnyRef = logic
  override def tick(): Unit = { super.tick(); logic.tick(this) }
  private var portrait: String = null
  def getPortrait: String = portrait
  def setPortrait(p: String): Unit = portrait = p

  var hasSoul = true
  def setHasSoul(b: Boolean): Unit = hasSoul = b
  /** What runs when the scene loads: the NPC's behaviour script. */
  def getOnSceneLoad: net.bytten.inceptus.scripting.ScriptHook = sceneLoad.getOrElse(getScript)
  private var boss = false
  def setBoss(b: Boolean): Unit = boss = b
  private var compassionable = false
  private var compassioned = false
  def setCompassionable(b: Boolean): Unit = if (b != compassionable) {
    compassionable = b
    if (scene != null) scene.world.engine.print("compassion", describeTags + " " + (if (b) "on" else "off"))
  }
  def isCompassioned: Boolean = compassioned
  def setCompassioned(b: Boolean): Unit = compassioned = b
  private var sceneLoad: Option[net.bytten.inceptus.scripting.ScriptHook] = None
  /** Replaces what runs when the scene loads (null: nothing). */
  def setOnSceneLoad(h: net.bytten.inceptus.scripting.ScriptHook): Unit = sceneLoad = Some(h)
  private var holdingOffset = new Vec2D(0, -1)
  def setHoldingOffset(o: Vec2D): Unit = holdingOffset = o
  /** How long (ms) the NPC flashes after a hit. */
  def getDamageEffectPeriod: Int = 500
  /** Marks the NPC's look as changed (to be drawn anew); nothing is drawn here. */
  def changed(): Unit = {}
  /** The factor the damage it takes is multiplied by. */
  var hurtMult = 1.0
  /** Leaps up; gravity brings it down. */
  def jump(): Unit = setZVelocity(getJumpVelocity)
  /** Flashes as hurt. */
  def setDamaged(): Unit = {}

  def describeTags: String = "#" + String.join(",", tags)
  private var oncePerQuest = false
  def setOncePerQuest(b: Boolean): Unit = oncePerQuest = b

  private var floatingIcon: Spriter = null
  def setFloatingIcon(s: Spriter): Unit = floatingIcon = s
  private var physicalness = NPCMob.Physicalness.PHYSICAL
  def setPhysicalness(p: NPCMob.Physicalness.Value): Unit = physicalness = p
  def getPhysicalness: NPCMob.Physicalness.Value = physicalness
  /** Marks the NPC as interacted with by the player: its script gets an Interact event. */
  def setInteracted(b: Boolean): Unit =
    if (b) events.add(new NPCEvent.Interact(if (scene == null) null else scene.getPlayerMob))
  private var scriptData: NPCMob.INPCScriptData = null
  def getScriptData: NPCMob.INPCScriptData = scriptData
  def setScriptData(d: NPCMob.INPCScriptData): Unit = scriptData = d
}

object NPCMob {
  /** Sent to an NPC's script when it is hit: the kind of hit, the damage and the direction the
   * hit travels in. */
  case class HurtMessage(damageType: String, damage: Double, direction: Vec2D) {
    def cardinal: Direction = direction.nearestCardinalDirection
    /** The mob that dealt the hit. */
    var sender: Mob = null
  }
  object Physicalness extends Enumeration { val PHYSICAL, ETHEREAL = Value }
  /** What a script keeps on its NPC between scene visits. */
  trait INPCScriptData extends java.io.Serializable
}
