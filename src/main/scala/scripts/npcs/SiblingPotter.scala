package scripts.npcs

import scala.util.continuations._

import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.NPCEvent

class SiblingPotter extends AbstractSibling(0, "potter") {

  def behavior(): Unit = {
    initially {
      // Skip the intro once findTressa has started; cpsPass gives this branch the same CPS type
      // as the frozen branch.
      if (findTressa.isStarted) cpsPass
      else withPlayerFrozen {
        sleep(500)
        movePlayer(Direction.N, 1)
        introduceBrothers()
        findTressa.start()
      }
    }
    when {
      case _: NPCEvent.Interact =>
        withPlayerFrozen {
          if (inBusiness) thankForFindingTressa() else introduceBrothers()
        }
    }
  }

}
