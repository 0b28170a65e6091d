package scripts.boss

import scripts.misc._
import java.lang.Math
import net.bytten.gameutil._
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.scripting.behavior._
import tileprops._
import collection.JavaConversions._
import util.continuations._

class Chairman extends BossScript {

  override def CompassionSequence: Action = boolFuncToAction {
    withPlayerFrozen {
      playSound("pickup_power")
      getScene.setScreenEffect(null)
      stopPlayerAnimation()
      compassionCutscene()
      setQuestFlag("chairmanSpared", true)
      getQuest("power1").complete()
      enableBackgroundTileProp = false
      updateParts()
      root.mob.setCompassioned(true)
      for (part <- parts.values; if part != root) part.kill()
      for (mob <- getScene.getMobs
        if mob != root.mob && mob.getAlignment == Mob.Alignment.EVIL)
          getScene.removeMob(mob)
    }
    true
  }

  override def SpawnLoot: Action = boolFuncToAction2 {
    Chunk.makeLoot(Item.ULTIMA_SWORD, partOffset("body"), getScene)
    true
  }

  // Pit columns along both side walls grow inwards over time; once
  // removePits is set they recede again from that moment on.
  def sidePits(pos: Vec2I, t0: Int): Option[TileIndex] = {
    var t = t0
    if (removePits) {
      // Stamp the removal time once; clearing the flag keeps later calls from moving it.
      removePitsTime = t
      removePits = false
    }
    if (removePitsTime != 0) {
      // After removal the count runs backwards from 28, so the pit width min(7,t/4) starts at the
      // full 7 and shrinks by one column every 4 ticks; 8 ticks later t=20 gives 5 columns, and
      // from 28 ticks on there are none.
      t = 28-(t-removePitsTime)
    }
    // Outer border tiles never become pits.
    if (pos.x > 0 && pos.x < getScene.getWidth-1 &&
      pos.y > 0 && pos.y < getScene.getHeight-1 &&
      (pos.x < Math.min(7,t/4) ||
        pos.x > getScene.getWidth-1-Math.min(7,t/4))) {

      Some(toTileIndex(30))
    } else {
      None
    }
  }

  def IsOverSidePits: Action = boolFuncToAction2 {
    val pos = root.mob.getTilePos
    (pos.x < 7 || pos.x > getScene.getWidth-1-7) &&
    pos.y > 1 && pos.y < getScene.getHeight-1
  }

  override def behaviorTree() = {
    new Succeeder(new Sequence(
      BossIntro,
      NonBlockingEarthquake(Direction.E, 500),
      { enableBackgroundTileProp = true },
      new Sequence(
        Fight,
        { removePits = true },
        SetState("body" -> "hurt"),
        BossDeath
      )
    ))
  }
}
