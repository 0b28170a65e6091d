/*
 * Attaches Azraflail directly to a fresh engine and NPCMob, with the level as a boxed Integer. It
 * then checks BossScript's level clamp, its phase threshold and the items for each level.
 */
package scripts.boss

import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.model.mob.NPCMob

/** BossScript's rules: the level clamp, the second phase from level 3, the level's token. */
class BossScriptRulesTest {
  def boss(level: Int): BossScript =
    new Azraflail().attach(new GameEngine, new NPCMob("boss"), Array(Integer.valueOf(level)))

  @Test def levelIsClampedAndTheSecondPhaseStartsAtThree(): Unit = {
    assertEquals(0, boss(-2).level)
    // Levels 0 and 2 have one phase; levels 3 and 7 have two.
    assertEquals(Seq(false, false, true, true), Seq(0, 2, 3, 7).map(boss(_).hasSecondPhase))
  }

  @Test def eachLevelUpToSevenHasATokenAndAnElement(): Unit = {
    assertEquals(Some("IOU"), boss(1).getTokenItem().map(_.id))
    assertEquals(Some("ELEMENT7"), boss(7).getElementItem().map(_.id))
    // Level 8 has no token.
    assertEquals(None, boss(8).getTokenItem())
  }
}
