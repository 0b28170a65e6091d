/*
 * Drives each boss fight through Play, repeating rounds of hits and waits until a chosen line
 * appears, then checking the lines printed on the way. These cover the intro's order, attack
 * helpers spawning and going, the parts shown on hits, and the end: death with a murder line, or
 * sparing without one. spendChunks and spare are shared steps for Headraniel and for the sparing
 * runs.
 */
package scripts.boss

import org.junit.Assert._
import org.junit.Test
import scripts.Play
import scripts.Play.{after, until}

/** Boss fights through the runner: the intro, the attacks and helpers, hits at the moments each
 * fight accepts them, death or spare. */
class BossFightsTest {
  def fight(boss: String, level: Int) = new Play("scripts.boss." + boss, "npc", level.toString)

  @Test def azraflailIntroHitsAndDeath(): Unit = {
    val p = fight("Azraflail", 1)
    val out = until(p, "hurt azraflail", "wait 250")(_.startsWith("[remove] NPCMob #azraflail"))
    // Only title, say and music lines are kept, and they must come in exactly this order.
    assertEquals(Seq("[title] bosses:title/azraflail", "[say boss-azraflail:default] story/bosses:intro/azraflail",
      "[music] boss"), out.filter(l => l.startsWith("[title]") || l.startsWith("[say") || l.startsWith("[music]")))
    assertEquals(3, out.count(_ == "[sound] bush_break"))   // three throws of the mace
    // The kill achievement comes right before the murder line.
    assertTrue(out.containsSlice(Seq("[achievement] kill_boss", "[murders] 1")))
  }

  @Test def azraflailSparedWithTheToken(): Unit = {
    val p = fight("Azraflail", 1)
    p("give IOU", "give POWER1")
    until(p, "hurt azraflail", "wait 250")(_ == "[compassion] #azraflail on")
    val out = until(p, "message azraflail compassion", "wait 250")(_.startsWith("[remove] NPCMob #azraflail"))
    // Lenna starts the compassion scene, and the power1 quest is complete afterwards.
    assertTrue(out.contains("[say lenna:default] story/bosses:compassion/start"))
    assertTrue(out.contains("[achievement] spare_boss"))
    assertFalse(out.exists(_.startsWith("[murders]")))
    assertTrue(p.player.getJournal.getQuest("power1").isComplete)
  }

  @Test def crabaddonBubblesAndGlitchPhase(): Unit = {
    val p = fight("Crabaddon", 3)
    val bubbles = until(p, "wait 250")(_.startsWith("[remove] NPCMob #bubble"))
    // Two burst lines come back to back before the first bubble is removed.
    assertTrue(bubbles.containsSlice(Seq("[part] #bubble body=burst", "[part] #bubble body=burst")))
    val out = until(p, "hurt crabaddon arrow_touch 1 N", "wait 250")(_ == "[murders] 1")
    assertTrue(out.exists(_.startsWith("[part] #crabaddon body=glitch")))
    // A sword or a southward arrow never hurts it.
    assertFalse(until(fight("Crabaddon", 1), "hurt crabaddon arrow_touch 1 S", "hurt crabaddon", "wait 250")(
      _.startsWith("[spawn] NPCMob #bubble")).exists(_.startsWith("[part] #crabaddon body=hurt")))
  }

  @Test def catsielTelevisionsFallAndTheJoystickSequence(): Unit = {
    val p = fight("Catsiel", 3)
    // Hits and waits until the joystick first warps in.
    val out = until(p, "hurt catsiel", "wait 250")(_ == "[part] #catsiel joystick=warpIn")
    assertTrue(out.exists(_.startsWith("[spawn] NPCMob #catsieltv")))
    assertTrue(out.exists(_.startsWith("[remove] NPCMob #catsieltv")))
    var joystick = Seq[String]()
    // For each direction, the lines from the wait and the hit count as already printed. Wait 100
    // then repeats until the joystick warps in again or the boss dies.
    for (dir <- Seq("N", "N", "S", "S", "W", "E", "W", "E")) joystick ++=
      after(p, p("wait 600", "hurt catsiel sword 1 " + dir), "wait 100")(l => l == "[part] #catsiel joystick=warpIn" || l == "[murders] 1")
    // One nyan sound per direction, eight in all.
    assertEquals(8, joystick.count(_ == "[sound] nyan"))
    assertTrue(joystick.containsSlice(Seq("[achievement] kill_boss", "[murders] 1")))
  }

  @Test def compassionWithoutTheTokenIsIgnoredAndTheFightGoesOn(): Unit = {
    val p = fight("Catsiel", 2)   // its token is CRIME_FILE
    // IOU is level 1's token, not this level's, so compassion will be ignored.
    p("give IOU")
    until(p, "hurt catsiel", "wait 250")(_ == "[compassion] #catsiel on")
    val out = p("message catsiel compassion") ++ until(p, "hurt catsiel", "wait 250")(_ == "[murders] 1")
    // Catsiel answers the ignored compassion, and the fight then runs on to a kill.
    assertTrue(out.contains("[say boss-catsiel:default] story/bosses:compassion/ignored(Catsiel)"))
    assertTrue(out.containsSlice(Seq("[achievement] kill_boss", "[murders] 1")))
  }

  @Test def hatasiahBoltsCardsAndStuns(): Unit = {
    val p = fight("Hatasiah", 1)
    val out = until(p, "hurt hatasiah", "wait 250")(_ == "[murders] 1")
    assertTrue(out.exists(_.startsWith("[spawn] NPCMob #hattiebolt")))
    assertTrue(out.exists(_.startsWith("[spawn] NPCMob #hattiecard")))
    assertTrue(out.contains("[sound] unglitch"))
  }

  @Test def hatasiahWaitsForItsLastCard(): Unit = {
    val out = until(fight("Hatasiah", 1), "wait 250")(_ == "[part] #hatasiah body=headTransform")
    // All eight cards are removed before the head transforms.
    assertEquals(8, out.count(_.startsWith("[remove] NPCMob #card")))
  }

  @Test def hatasiahTeleportsInAndBoltsStartThere(): Unit = {
    val out = until(fight("Hatasiah", 1), "wait 250")(_ == "[part] #hatasiah body=hatTransform")
    assertEquals(3, out.count(_ == "[part] #hatasiah body=teleportIn"))
    // the second and third bolts start where it appeared, on the row y=1.5
    assertEquals(2, out.count(_.matches("\\[spawn\\] NPCMob #hattiebolt [\\d.]+,1\\.5 .*")))
  }

  @Test def hattieCardsSpinOnFromWhereTheyStandWithoutAJump(): Unit = {
    val p = fight("Hatasiah", 1)
    until(p, "wait 250")(_ == "[part] #hatasiah body=cardTeleport")
    // Reads card positions from the state lines; splitting on runs of spaces makes field 3 the x,y
    // pair.
    def cards = p("state").filter(_.startsWith("[state]   NPCMob #card"))
      .map(_.split(" +")(3).split(",").map(_.toDouble))
    // from the spawn ring into the spin: no card moves more than a normal frame's arc in a frame
    var last = cards
    var spinFrames = 0
    while (spinFrames < 10) {
      // Counting starts on the frame a card first shows its default part; the frames before it are
      // checked as well.
      if (p("tick 1").contains("[part] #card body=default") || spinFrames > 0) spinFrames += 1
      val now = cards
      // 0.3 tiles is the largest step a card may take between two frames.
      for ((a, b) <- last zip now) assertTrue(math.hypot(a(0) - b(0), a(1) - b(1)) < 0.3)
      last = now
    }
  }

  /** Hits Headraniel with a thrown thing until its five chunks are spent: each hit makes it throw a
   * chunk, which the player lifts and throws back. */
  def spendChunks(p: Play): Seq[String] = {
    // Waits for the boss music, then throws the first thing at the boss.
    var out = until(p, "wait 250")(_ == "[music] boss") ++ p("hurt headraniel thrown_touch")
    // after counts out as already printed, and drop(out.size) keeps only the new lines. Chunk i is
    // then lifted and thrown back.
    for (i <- 0 until 5) out ++= after(p, out, "wait 250")(_ == s"[part] #headraniel chunk$i=liftable").drop(out.size) ++
      p(s"interact chunk$i", "hurt headraniel thrown_touch")
    out
  }

  @Test def headranielChunksThenTheHole(): Unit = {
    val p = fight("Headraniel", 1)
    val out = spendChunks(p)
    // One lift per chunk, five in all.
    assertEquals(5, out.count(_.startsWith("[lift] NPCMob #chunk")))
    assertTrue(out.exists(_.matches("\\[block\\] \\d+,\\d+=30")))   // the pit opens
    until(p, "wait 250")(_ == "[part] #headraniel body=liftable")
    // Once the boss turns liftable, interacting with it, waiting and interacting again leads to
    // the falling parts and a murder line.
    val end = p("interact headraniel", "wait 500", "interact") ++ until(p, "wait 250")(_ == "[murders] 1")
    assertTrue(end.containsSlice(Seq("[part] #headraniel body=falling", "[part] #headraniel eyesparks=falling")))
  }

  @Test def headranielGlitchPhaseAtLevelThree(): Unit = {
    val p = fight("Headraniel", 3)
    spendChunks(p)
    until(p, "wait 250")(_ == "[part] #headraniel body=liftable")
    // At level 3 the same steps start the glitch phase instead: glitch music, thrown orbiters,
    // then a plume warming up.
    val glitch = p("interact headraniel", "wait 500", "interact") ++ until(p, "wait 250")(_ == "[part] #headraniel plume0=warmup")
    assertTrue(glitch.contains("[music] glitch_boss"))
    assertTrue(glitch.exists(_.startsWith("[spawn] ThrownLiftableMob")))   // the orbiters
    // In the glitch phase, thrown hits show glitchHurt until the boss dies.
    val end = until(p, "hurt headraniel thrown_touch", "wait 250")(_ == "[murders] 1")
    assertTrue(end.contains("[part] #headraniel body=glitchHurt"))
  }

  /** With the level's token, compassion once the fight allows it spares the boss: no murder. */
  def spare(p: Play, boss: String, hit: String*)(enough: String => Boolean): Seq[String] = {
    p("give IOU", "give POWER1")
    // Stops once enough holds or compassion is already on.
    val hits = until(p, hit :+ "wait 250": _*)(l => enough(l) || l == s"[compassion] #$boss on")
    // Then waits, counting those lines, until compassion comes on.
    after(p, hits, "wait 250")(_ == s"[compassion] #$boss on")
    val out = until(p, s"message $boss compassion", "wait 250")(_.startsWith(s"[remove] NPCMob #$boss"))
    // The boss's leaving line names it with a capital letter.
    assertTrue(out.contains(s"[say boss-$boss:default] story/bosses:compassion/left(${boss.capitalize})"))
    assertTrue(out.contains("[achievement] spare_boss"))
    assertFalse(out.exists(_.startsWith("[murders]")))
    assertTrue(p.player.getJournal.getQuest("power1").isComplete)
    out
  }

  @Test def theOtherBossesAreSparedToo(): Unit = {
    // the mouth opens once both claws are damaged; compassion comes on as it charges its beam
    spare(fight("Crabaddon", 1), "crabaddon", "hurt crabaddon arrow_touch 1 N")(_.startsWith("[part] #crabaddon rightClaw=closingDamaged"))
    // enough never holds here, so only compassion ends the hits.
    spare(fight("Catsiel", 1), "catsiel", "hurt catsiel")(_ => false)
    spare(fight("Hatasiah", 1), "hatasiah", "hurt hatasiah")(_ => false)
    val h = fight("Headraniel", 1)
    spendChunks(h)
    // No hit commands are sent. enough ends the first round that prints anything, and the wait
    // then runs on until compassion comes on.
    spare(h, "headraniel")(_ => true)
  }
}
