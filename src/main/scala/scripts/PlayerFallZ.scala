/*
 * Sets Z to 1 on each player mob whose floored position matches the floored position of the
 * attached object.
 */
package scripts

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript

import scala.collection.JavaConversions._
import scala.util.continuations._

class PlayerFallZ extends AdvancedScript[GameObject] {
  def run(): Unit @cpsParam[Unit, Unit] = {
    var anyFell = false
    for (pm <- getScene.getPlayerMobs) {
      if (pm.getPosition.floor == getAttachedToPosition.floor) {
        pm.setZ(1)
        anyFell = true
      }
    }
    // The flag plays the "falling" sound once, however many mobs matched.
    if (anyFell)
      getWorld.playSound("falling", getScene.id)
  }
}
