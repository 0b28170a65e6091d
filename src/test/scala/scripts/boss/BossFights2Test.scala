/*
 * Drives more boss fights and the minibosses through Play and asserts on their printed lines.
 * fight attaches a boss script to the npc with the level as its one string argument. until and
 * after repeat rounds of commands until a line matches; each test names the moment it waits for,
 * then counts or orders what was printed on the way. The level-3 runs check the glitch phase.
 */
package scripts.boss

import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._
import net.bytten.inceptus.model.mob.StarfishMob
import scripts.Play
import scripts.Play.{after, until}

/** More boss fights and the minibosses through the runner, and the rules they rest on: which hits
 * each fight takes, Sandolphin's segments, Santaquiel's shields, Tentaluchus's volleys. */
class BossFights2Test {
  def fight(boss: String, level: Int) = new Play("scripts.boss." + boss, "npc", level.toString)
  /**
   * The murder-count line, printed when a boss is killed rather than spared.
   */
  val died = (l: String) => l == "[murders] 1"

  @Test def placeholderMissilesGlitchPhaseAndDeath(): Unit = {
    val p = fight("Placeholder", 3)
    val first = until(p, "wait 250")(_.startsWith("[remove] NPCMob #heatseeker"))   // the missiles home and burst
    assertTrue(first.contains("[title] bosses:title/placeholder"))
    val out = until(p, "hurt placeholder arrow_touch 1 N", "wait 250")(died)
    assertTrue(out.contains("[music] glitch_boss"))
    // Three phase-2 hurt parts show before it dies.
    assertEquals(3, out.count(_ == "[part] #placeholder body=phase2Hurt"))
    assertTrue(out.contains("[achievement] kill_boss"))
  }

  @Test def placeholderTakesOnlyNorthwardArrows(): Unit = {
    val p = fight("Placeholder", 1)
    // Sixty rounds of sword hits and southward arrows never show the hurt part.
    val missed = (1 to 60).flatMap(_ => p("hurt placeholder sword 1 N", "hurt placeholder arrow_touch 1 S", "wait 250"))
    assertFalse(missed.contains("[part] #placeholder body=hurt"))
    val out = until(p, "hurt placeholder silver_arrow_touch 1 N", "wait 250")(died)
    assertEquals(3, out.count(_ == "[sound] hurt_enemy"))
  }

  @Test def sandolphinBreaksASegmentAHitAndGlitches(): Unit = {
    val p = fight("Sandolphin", 3)
    val out = until(p, "hurt sandolphin", "wait 500")(died)
    assertTrue(out.exists(_.startsWith("[spawn] StarfishMob #starfish")))
    // Three body segments in each of the first two phases, then four of the glitch phase's five.
    assertEquals(10, out.count(_ == "[sound] bush_break"))
    assertTrue(out.contains("[music] glitch_boss"))
    assertTrue(out.contains("[achievement] kill_boss"))
  }

  @Test def sandolphinAimsTheGlitchVolleyAtThePlayer(): Unit = {
    val p = fight("Sandolphin", 3)
    until(p, "hurt sandolphin", "wait 500")(_ == "[music] glitch_boss")
    def starfish = p.engine.getWorld.getScene.getMobs.asScala.collect { case s: StarfishMob => s }
    // Clears the starfish already out, so the first one found afterwards comes from the glitch
    // volley.
    starfish.foreach(s => p.engine.getWorld.getScene.removeMob(s))
    while (starfish.isEmpty) p("tick")
    val boss = p.runner.findMob("sandolphin").getPosition
    val toPlayer = p.engine.getWorld.getScene.getPlayerMob.getPosition.subtract(boss).unit
    // A dot product within 0.05 of 1 means the velocity points at the player.
    assertEquals(1.0, starfish.head.getVelocity.unit.dot(toPlayer), 0.05)
  }

  @Test def sandolphinFiresFromWhereSheIs(): Unit = {
    val p = fight("Sandolphin", 1)
    def boss = p.runner.findMob("sandolphin").getPosition
    var shot = Seq[String]()
    // Loops until a starfish spawns after the boss has left x = 10; field 3 of the spawn line is
    // its x,y position.
    while (shot.isEmpty || boss.x == 10) shot = p("tick").filter(_.startsWith("[spawn] StarfishMob"))
    // from her head, a quarter to her facing side
    assertEquals(boss.x, shot.head.split(" ")(3).split(",")(0).toDouble, 0.26)
  }

  @Test def santaquielShieldsFireHitsAndGlitchPhase(): Unit = {
    val p = fight("Santaquiel", 3)
    val missed = (1 to 40).flatMap(_ => p("hurt santaquiel sword 1 N", "hurt santaquiel ice 1 N", "wait 250"))
    // Neither sword nor ice shows the first phase's hurt part.
    assertFalse(missed.exists(_.startsWith("[part] #santaquiel body=1-hurt")))
    val out = until(p, "hurt santaquiel fire 1 N", "hurt santaquiel swing_fire 1 N", "wait 250")(died)
    // Six shields come up after each of the first three hits (none is broken here).
    assertEquals(18, out.count(_.startsWith("[spawn] NPCMob #santashield")))
    assertTrue(out.containsSlice(Seq("[part] #santaquiel body=glitchTransform", "[music] glitch_boss")))
    assertTrue(out.contains("[achievement] kill_boss"))
  }

  @Test def sparedWithTheToken(): Unit = for ((boss, hits) <- Seq(
    "santaquiel" -> Seq("hurt santaquiel fire 1 N"),
    "sandolphin" -> Seq("hurt sandolphin"),
    "tentaluchus" -> Seq("hurt tentacle explosion", "hurt tentacle", "hurt tentaluchus"))) {
    // Level 1, whose token is IOU.
    val p = fight(boss.capitalize, 1)
    p("give IOU", "give POWER1")
    // Hits until compassion comes on. Compassion then removes the boss with the spare achievement
    // and no murder line.
    until(p, hits :+ "wait 250": _*)(_ == "[compassion] #" + boss + " on")
    val out = until(p, "message " + boss + " compassion", "wait 250")(_.startsWith("[remove] NPCMob #" + boss))
    assertTrue(out.contains("[achievement] spare_boss"))
    assertFalse(out.exists(_.startsWith("[murders]")))
  }

  @Test def tentaluchusTentaclesBubblesAndTheBeam(): Unit = {
    val p = fight("Tentaluchus", 3)
    // Waits until the first tentacle spawns; the first round's bubbles are counted on the way.
    val start = until(p, "wait 250")(_.startsWith("[spawn] NPCMob #tentacle"))
    // The first round's volley is two bubbles.
    assertEquals(2, start.count(_.startsWith("[spawn] NPCMob #oilbubble")))
    // Each round sends explosions and hits on the tentacle and the boss, plus a bomb, until the
    // boss dies.
    val out = until(p, "hurt tentacle explosion", "hurt tentacle", "hurt tentaluchus", "bomb", "wait 250")(died)
    assertTrue(out.exists(_.startsWith("[spawn] NPCMob #ufobolt")))
    // The beam ends right before the effect is cleared.
    assertTrue(out.containsSlice(Seq("[part] #tentaluchus beam=beamEnd", "[effect] none")))
    assertTrue(out.contains("[achievement] kill_boss"))
  }

  @Test def tentaclesSurfaceOnlyForExplosions(): Unit = {
    val p = fight("Tentaluchus", 1)
    until(p, "wait 250")(_.startsWith("[spawn] NPCMob #tentacle"))
    val missed = (1 to 20).flatMap(_ => p("hurt tentacle sword", "hurt tentacle arrow_touch", "wait 100"))
    // Plain weapons never make the tentacle emerge; one missile explosion does.
    assertFalse(missed.contains("[part] #tentacle body=emerge"))
    assertTrue(p("hurt tentacle missile_explosion", "wait 100").contains("[part] #tentacle body=emerge"))
  }

  @Test def minibossesFuseFightAndSplit(): Unit = {
    for ((boss, spawns) <- Seq(
      "MinibossButterslime" -> Seq("BatMob", "SlimeMob"),
      "MinibossMallowMarrow" -> Seq("SkeletonMob", "SlimeMob"),
      "MinibossSmore" -> Seq("SlimeMob", "SlimeMob"))) {
      val p = new Play("scripts.boss." + boss, "npc")
      assertFalse(p("tick 1", "hurt npc", "wait 200").exists(_.startsWith("[hit]")))   // not while fusing
      val out = until(p, "hurt npc", "wait 250")(_.startsWith("[remove] NPCMob #npc"))
      // Eight hit lines for the npc come before its removal.
      assertEquals(8, out.count(_.startsWith("[hit] #npc")))
      val end = out.drop(out.indexOf("[hit] #npc hearts=0.0"))
      // From the killing hit on, the last two spawns are the two mobs it splits into, in this
      // order.
      assertEquals(spawns, end.filter(_.startsWith("[spawn]")).takeRight(2).map(_.split(" ")(1)))
      // No npc-tagged mob is left after the split.
      assertFalse(p.engine.getWorld.getScene.getMobs.asScala.exists(_.getTags.contains("npc")))
    }
  }

  @Test def smoreWithNoPlayerMobLandsWhereItIs(): Unit = {
    val p = new Play("scripts.boss.MinibossSmore", "npc")
    val scene = p.engine.getWorld.getScene
    p("tick 2")
    scene.removeMob(scene.getPlayerMob)   // the player died or left
    val out = p("wait 3000")   // the flight, the landing and the creep
    // With no player mob it still lands and creeps: four slimes spawn, and it ends at (10, 4).
    assertEquals(4, out.count(_.startsWith("[spawn] SlimeMob")))
    assertEquals(new net.bytten.gameutil.Vec2D(10, 4), p.runner.findMob("npc").getPosition)
  }
}
