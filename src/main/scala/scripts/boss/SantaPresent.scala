/*
 * Runs a present that waits until grounded, takes fresh physics, plays its bounce and then
 * exploding animation, pauses, sets off two crossing explosions at its position and removes
 * itself.
 */
package scripts.boss

import net.bytten.inceptus.model.mob.ExplosionMob
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.scripting.AdvancedNPCScript

import net.bytten.inceptus.scripting.behavior._

class SantaPresent extends AdvancedNPCScript(
        Some("/sprites/boss/santaquiel/present.parts.json")) {

  // Horizontal and vertical explosions centred on the present
  def MakeExplosions: Action = () => {
    // Each explosion gets its own id from the scene, so both mobs are added separately.
    val h = new ExplosionMob(getScene.makeMobId)
    h.setKind(ExplosionMob.Kind.CROSS_H)
    h.setPosition(position)
    getScene.addMob(h)

    val v = new ExplosionMob(getScene.makeMobId)
    v.setKind(ExplosionMob.Kind.CROSS_V)
    v.setPosition(position)
    getScene.addMob(v)
  }

  /**
   * Kill comes last, so position is read for the explosions before the present is removed.
   */
  override def behaviorTree = Sequence(
    RepeatUntilSuccess(Grounded()),
    () => npc setPhysics new PhysicsComponent,
    SetState("body" -> "bounce"),
    WaitForAnimation("body"),
    SetState("body" -> "exploding"),
    Sleep(RSlot(1000)),
    MakeExplosions,
    Kill()
  )
}
