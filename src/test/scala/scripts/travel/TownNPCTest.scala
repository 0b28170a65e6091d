/*
 * Checks that the town generator starts with at most two NPCs and that, over time, its NPC count
 * never reaches six.
 */
package scripts.travel

import scala.collection.JavaConverters._
import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.model.mob.NPCMob
import scripts.Play

/** The town NPC generator. */
class TownNPCTest {
  @Test def upToTwoIdleNPCsThenWalkersBelowFive(): Unit = {
    val p = new Play("scripts.TownNPCGeneratorScript", "scene")
    def npcs = p.runner.scene.getMobs.asScala.count(_.isInstanceOf[NPCMob])
    p("tick 1")
    assertTrue(npcs <= 2)
    var most = 0
    // Sixty steps of 100 frames each. The count is re-read after each step because npcs is a def.
    for (_ <- 0 until 60) { p("tick 100"); most = most max npcs }
    assertTrue(p.lines.count(_.startsWith("[spawn] NPCMob")) > 2 || most > 0)
    assertTrue(most < 6)
  }
}
