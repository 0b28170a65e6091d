/*
 * Scripts a hostile guard that charges the player and answers control messages; initNPC sets its
 * look and stats, while behavior queues a sword thrust each frame, starts attack as the passive
 * behavior, and installs handlers that swap that passive behavior on CalmDown, TurnAngry or
 * WaitUntilClose.
 */
package scripts.npcs

import net.bytten.inceptus.model.mob.{Action, Mob}
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scala.util.continuations.cpsParam

object AngryGuard {
  case object CalmDown
  case object TurnAngry
  case object Retreat
  case class WaitUntilClose(dist: Double)
}

class AngryGuard extends NPCScript {
  override def initNPC() {
    Guard.setupNPC(npc)
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setHearts(1)
    sprite.setSheetRow(1)
  }

  def resetActions() {
    npc.getActions.add(new Action("sword_thrust", npc.getDirectionFacing))
  }

  // Charge at the player with a speed boost, then keep walking in the same
  // direction until blocked.
  def attack(): Unit @cpsParam[Unit, Unit] = {
    val origSpeed = npc.getBaseSpeed
    // Boosts speed by a quarter, e.g. 2.0 becomes 2.5, only for the walk to the player; the
    // original speed is restored before the follow-through steps.
    npc.setBaseSpeed(origSpeed*1.25)
    walkTo(() => getPlayerMob(true).getPosition)
    npc.setBaseSpeed(origSpeed)
    while (stepMob(npc, npc.getDirectionFacing)) {
      nextFrame()
    }
  }

  override def behavior() {
    import NPCEvent.{Message => NPCMsg}
    import AngryGuard._
    eachFrame(resetActions)
    passively(attack())
    // Replace the passive behavior with one that does nothing
    when { case NPCMsg(CalmDown) =>
      passively(())
    }
    when { case NPCMsg(TurnAngry) =>
      passively(attack())
    }
    when { case NPCMsg(Retreat) => walkOff() }
    when { case NPCMsg(WaitUntilClose(dist)) =>
      passively {
        // Once the player is nearer than dist, attack replaces this distance check as the passive
        // behavior.
        if (getPlayerMob(true).getPosition.distanceTo(npc.getPosition) < dist)
          passively(attack())
      }
    }
    when { case NPCEvent.Death(_) =>
      burst()
      cpsPass()
    }
  }
}
