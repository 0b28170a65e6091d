/* Stand-in for the engine's enemy mobs (dungeon monsters, werebuns), written from the scripts'
 * calls: tagged with their kind and "monster"; a hurt takes hearts, and at none the mob dies: its
 * on-death hook runs, or, with none, it is gone from the scene. No AI. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.scripting.ScriptHook

class MonsterMob(id: String, kind: String, startHearts: Double) extends NPCMob(id) {
  tags.add(kind.toLowerCase)
  tags.add("monster")
  alignment = Mob.Alignment.EVIL
  hearts = startHearts
  maxHearts = startHearts
  sendHurtMessages = true   // its hurts reach sendMessage below
  private var onDeath: ScriptHook = null
  def setOnDeath(h: ScriptHook): Unit = onDeath = h

  override def sendMessage(msg: AnyRef): Unit = msg match {
    case NPCMob.HurtMessage(_, damage, _) if hearts > 0 =>
      takeDamage(damage)
      scene.world.engine.print("hurt", describeTags + " hearts=" + hearts)
      if (hearts <= 0) {
        if (onDeath != null) onDeath.startScript(scene.world, scene, null)
        else scene.removeMob(id)
      }
    case _ => super.sendMessage(msg)
  }
}

/** The werebun that Goldilocks turns into. */
class WerebunMob(id: String) extends MonsterMob(id, "werebun", 3)
