package scripts.boss

import org.junit.Assert._
import org.junit.Test
import scripts.Play
import scripts.Play.{after, until}

/** The Chairman and Delvin through the runner, and the rules they rest on. */
class PalaceBossesTest {
  def chairman() = { val p = new Play("scripts.boss.Chairman", "npc"); p("move 10 11.5"); p }
  /** Hurts the money ball until it is destroyed and the Chairman each time he is vulnerable. */
  val hurtBoth = Seq("hurt cashmehameha", "hurt chairman", "tick 1")

  @Test def chairmanFiveHitsDropTheSword(): Unit = {
    val p = new Play("scripts.boss.Chairman", "npc")
    p("move 12 3")
    val punch = until(p, "tick 1")(_.startsWith("[spawn] NPCMob #bull"))
    assertTrue(punch.containsSlice(Seq("[title] bosses:title/chairman",
      "[say chairman:archangel] story/palace:chairman/chairman_you")))
    assertTrue(punch.contains("[part] #chairman body=punchAway"))
    assertTrue(p("state").exists(l => l.contains("PlayerMob #player") && l.endsWith("state=5")))   // knocked away
    p("move 10 11.5")
    val out = until(p, hurtBoth: _*)(_.startsWith("[remove] NPCMob #chairman"))
    assertTrue(out.contains("[part] #chairman body=chargeAttack"))
    assertEquals(5, out.count(_ == "[part] #chairman body=vulnerable"))
    assertTrue(out.exists(_.startsWith("[spawn] PickupMob #pickup:ULTIMA_SWORD")))
    assertTrue(out.contains("[achievement] kill_boss"))
    assertFalse(out.exists(_.startsWith("[murders]")))
  }

  @Test def chairmanSparedWithAllElements(): Unit = {
    val p = chairman()
    for (i <- 0 until 8) p("give ELEMENT" + i)
    until(p, hurtBoth: _*)(_ == "[compassion] #chairman on")
    val out = until(p, "message chairman compassion", "tick 1")(_.startsWith("[remove] NPCMob #chairman"))
    assertTrue(out.exists(_.startsWith("[spawn] PickupMob #pickup:POWER2")))
    assertTrue(out.exists(_.startsWith("[spawn] PickupMob #pickup:MONEY100")))
    assertTrue(out.containsSlice(Seq("[flag] chairmanSpared=true", "[quest] power1 complete")))
    assertTrue(out.contains("[achievement] spare_chairman"))
  }

  /** The ball starts at size 3; each hit shrinks it and sends it back to the Chairman, who sends it
   * at the player again; the fourth destroys it. A ball that reaches the player leaves him safe. */
  @Test def moneyBallShrinksReturnsAndLeavesHimVulnerableOnlyWhenDestroyed(): Unit = {
    val p = chairman()
    until(p, "tick 1")(_ == "[part] #cashmehameha body=size3")
    val sizes = until(p, "hurt cashmehameha", "tick 1")(_.startsWith("[remove] NPCMob #cashmehameha"))
    assertEquals(Seq("size2", "size1", "size0"),
      sizes.filter(_.startsWith("[part] #cashmehameha body=")).map(_.split("=")(1)))
    assertTrue(until(p, "tick 1")(_.startsWith("[part] #chairman body=")).contains("[part] #chairman body=vulnerable"))
    // Left alone, the next ball reaches the player and he stays guarded.
    p("hurt chairman", "tick 60")
    val missed = until(p, "tick 1")(_.startsWith("[remove] NPCMob #cashmehameha"))
    assertFalse(until(p, "tick 1")(_.startsWith("[part] #chairman body=")).contains("[part] #chairman body=vulnerable"))
    assertTrue(missed.contains("[part] #cashmehameha body=destroyed"))
  }

  def delvin() = new Play("scripts.boss.Delvin", "npc")

  @Test def delvinPhasesByHitsToDeath(): Unit = {
    val out = until(delvin(), "hurt delvin", "tick 1")(_.startsWith("[remove] NPCMob #delvin"))
    assertTrue(out.containsSlice(Seq("[title] bosses:title/delvin", "[say delvin:archangel] story/palace:delvinA/delvin_notAfraid")))
    for (seen <- Seq("[part] #fireball body=crush", "[remove] NPCMob #fireball", "[spawn] NPCMob #wingspike",
      "[part] #wingSpike body=vanish", "[spawn] NPCMob #scythe", "[part] #delvin body=throwCatch",
      "[part] #delvin body=spinDashStart", "[hud] bindings hidden", "[remove] NPCMob #hudbullet",
      "[part] #delvin body=preglitch", "[achievement] kill_boss"))
      assertTrue(seen, out.exists(_.startsWith(seen)))
    assertFalse(out.exists(_.startsWith("[murders]")))
  }

  @Test def delvinSparedInPhaseFive(): Unit = {
    val p = delvin()
    for (i <- 0 until 8) p("give ELEMENT" + i)
    val fight = until(p, "hurt delvin", "tick 1")(_ == "[compassion] #delvin on")
    assertTrue(fight.contains("[part] #delvin body=preglitch"))   // in phase 5
    val out = until(p, "message delvin compassion", "tick 1")(_.startsWith("[remove] NPCMob #delvin"))
    assertTrue(out.contains("[flag] delvinSpared=true"))
    assertTrue(out.exists(_.startsWith("[spawn] PickupMob #pickup:CARTRIDGE")))
    assertTrue(out.contains("[achievement] spare_delvin"))
  }

  /** Phase 1 ends on its 25th hit: phase 2 puts pits round the border. */
  @Test def delvinPhaseEndsOnItsThreshold(): Unit = {
    val p = delvin()
    var out = Seq[String]()
    while (out.count(_ == "[sound] hurt_enemy") < 25) out ++= p("hurt delvin", "tick 1")
    assertFalse(out.exists(_.endsWith("=30")))
    assertTrue(p("wait 1000").exists(_.endsWith("=30")))
  }

  /** Phase3SceneLoadScript sends Delvin the companion's ResetPosition: a spin dash ends at the top. */
  @Test def delvinPositionReset(): Unit = {
    val p = delvin()
    until(p, "hurt delvin", "tick 1")(_ == "[jump] #delvin")   // bounced off a wall in a spin dash
    assertFalse(p("wait 1000", "state").exists(_.contains("NPCMob #delvin 10.0,3.0 ")))
    p("run scripts.boss.Delvin$Phase3SceneLoadScript", "tick 2")
    assertTrue(p("state").exists(_.contains("NPCMob #delvin 10.0,3.0 ")))
  }
}
