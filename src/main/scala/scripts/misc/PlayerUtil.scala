/*
 * Reports whether the player can be interrupted: only when the scene has no evil-aligned mobs and
 * neither the world nor the player is frozen.
 */
package scripts.misc

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.mob.Mob

trait PlayerUtil {
  this: AdvancedScript[_] =>

  def safeForInterruption: Boolean =
    getScene.getAlignedMobs(Mob.Alignment.EVIL).size() == 0 &&
      !getScene.isWorldFrozen &&
      !getScene.isPlayerFrozen
}
