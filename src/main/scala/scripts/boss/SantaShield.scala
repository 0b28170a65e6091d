/*
 * Keeps a snowflake shield doing nothing until a fire-type hurt message arrives, then removes it.
 */
package scripts.boss

import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedNPCScript

import net.bytten.inceptus.scripting.behavior._

class SantaShield extends AdvancedNPCScript(
        Some("/sprites/boss/santaquiel/snowflake.parts.json")) {

  /**
   * Hurt messages of other damage types don't match the pattern, so Kill is not reached.
   */
  override def behaviorTree = Dynamic(
    Sequence(
      ReceivedMessage { case hurt: NPCMob.HurtMessage if hurt.damageType == "fire" => },
      Kill()
    ),
    Repeater(Success)
  )
}
