/* Stand-in for the engine's script base class: a script attached to a game object, ticked once a
 * frame by the world while no layer is on top. */
package net.bytten.inceptus.scripting

import net.bytten.inceptus.{GameEngine, IWorld}
import net.bytten.inceptus.model.{GameObject, Scene}
import net.bytten.inceptus.model.mob.{Mob, PlayerMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.{LocalPlayer, PlayerData}

abstract class AbstractScript[T <: GameObject] extends IScript[T] {
  var engine: GameEngine = _
  var attachedTo: T = _
  var args: Array[AnyRef] = Array()
  /** Kept running when the player leaves the scene of the object it is attached to. */
  var stickToPlayer = false
  /** The mob whose action started this script, if any. */
  var activator: Mob = null

  def attach(engine: GameEngine, obj: GameObject, args: Array[AnyRef]): this.type = {
    this.engine = engine
    this.attachedTo = obj.asInstanceOf[T]
    this.args = args
    this
  }

  def getEngine(): GameEngine = engine
  def getWorld(): IWorld = engine.getWorld
  /** The object; null once it is a mob gone from its scene (except for the mob's own script). */
  def getAttachedTo(): T = attachedTo match {
    case m: Mob if m.isGone && (m.running ne this) => null.asInstanceOf[T]
    case _ => attachedTo
  }
  def getActivator(): Mob = activator
  def getArgs(): Array[AnyRef] = args
  def arg[A](i: Int): A = args(i).asInstanceOf[A]
  def getScene(): Scene = getWorld.getScene
  def getScene(kind: Persist.Kind): Scene = getWorld.getPersist(kind).getScene(getScene.id)
  def getPlayerData(): PlayerData = engine.getPlayerData
  def getLocalPlayer(): LocalPlayer = engine.getLocalPlayer
  def getPlayerMob(): PlayerMob = getScene.getPlayerMob
  def getPlayerMob(waitForIt: Boolean): PlayerMob = getPlayerMob()
  /** The player mob of that player index, or null. */
  def getPlayerMob(index: Int): PlayerMob = {
    val it = getScene.getMobs.iterator
    var found: PlayerMob = null
    while (it.hasNext) it.next() match { case p: PlayerMob if p.index == index => found = p case _ => }
    found
  }
}
