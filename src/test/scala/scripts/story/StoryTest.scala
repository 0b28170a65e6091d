/*
 * Exercises the story scripts one scene or event at a time through Play and checks the flags,
 * quests, items, teleports and spoken lines in the printed output. StoryProbe is a small script
 * run inside a scene that prints the values from the Bosses trait as plain lines for
 * chapterElementsAndBosses to match. Several tests run a script twice on the same Play to show
 * that a one-shot event does not repeat. Two tests set a system property for the player name or
 * board id and clear it in finally so other tests run without it.
 */
package scripts.story

import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.Play
import scripts.story.misc.Bosses

/** Prints the story rules the scene scripts rest on (run on the scene as `run scripts.story.StoryProbe`). */
class StoryProbe extends AdvancedScript[GameObject] with Bosses {
  /**
   * Prints two tagged lines. The first holds the chapter facts. The second joins, for each dungeon
   * index from 0 to NumDungeons minus one, the boss id and gender with a colon, and the entries
   * with commas.
   */
  def run() = {
    engine.print("chapter", chapter + " elements=" + elementsObtained + " delvin=" + delvinIdentified)
    engine.print("boss", (0 until NumDungeons).map(l => getBossId(l) + ":" + getBossGender(l)).mkString(","))
  }
}

class StoryTest {
  def has(out: Seq[String], line: String): Boolean = out.contains(line)

  /** The boss's drop gives its element and starts its memory; the eighth element brings POWER3. */
  @Test def bossDeathDropsTheElementAndItsMemory(): Unit = {
    // The arguments are dungeon index 2 and the scene reached on a win. The NPC dies to a single
    // large hit, and moving to 10,4 picks up what it drops.
    val p = new Play("scripts.story.BossDeath", "npc", "2", "scene:x")
    val out = p("interact", "tick 5", "hurt npc sword 99", "tick 60", "move 10 4", "wait 3000")
    assertTrue(has(out, "[pickup] HEART_CONTAINER2"))
    assertTrue(has(out, "[give] ELEMENT2"))
    assertTrue(out.exists(_.startsWith("[teleport] scene:memory2:default")))
    // Only this one element is held, so POWER3 must not appear.
    assertFalse(out.exists(_.contains("POWER3")))
  }

  @Test def theEighthElementGrantsTruth(): Unit = {
    val p = new Play("scripts.story.BossDeath", "npc", "2", "scene:x")
    // Gives every element from 0 to 7 except 2. The boss drops element 2, which makes the eighth.
    p((0 until 8).filter(_ != 2).map("give ELEMENT" + _): _*)
    val out = p("interact", "tick 5", "hurt npc sword 99", "tick 60", "move 10 4", "wait 8000")
    assertTrue(has(out, "[give] POWER3"))
    assertTrue(p.player.getInventory.contains("POWER3"))
  }

  /** Each memory fades out, plays in its own scene and returns the player where they stood. */
  @Test def memoriesPlayAndReturn(): Unit =
    for (n <- Seq(0, 1, 2, 3, 4, 6, 7)) {
      // The player moves to 5,5 first, so the final teleport back can be compared against that
      // spot.
      val out = new Play("scripts.story.Memory" + n, "player")("move 5 5", "wait 60000")
      assertTrue("memory " + n, out.exists(_.startsWith("[teleport] scene:memory" + n + ":default")))
      assertTrue("memory " + n, out.exists(_.startsWith("[say ")) || out.exists(_.startsWith("[menu]")))
      assertEquals("memory " + n, "[teleport] start (5.0, 5.0)", out.filter(_.startsWith("[teleport]")).last)
    }

  @Test def theHeroEndingCompletesTheStory(): Unit = {
    val out = new Play("scripts.story.MemoryEndingHero", "player")("wait 60000")
    assertTrue(has(out, "[config] STORY_COMPLETED=true"))
    assertTrue(has(out, "[achievement] end_bad"))
    assertTrue(has(out, "[layer] CreditsLayer"))
    // Azraflail dies and Lance takes his heart before the scene moves on to Lenna's room
    val room = out.dropWhile(!_.startsWith("[teleport] scene:endingHero:azraflail-room"))
      .takeWhile(!_.startsWith("[teleport] scene:endingHero:lenna-room"))
    assertTrue(has(room, "[remove] NPCMob #azraflail 10.0,3.0 state=0"))
    assertTrue(has(room, "[hold] #lance #pickup:HEART_CONTAINER"))
  }

  /** With the telephone, the elder calls once at the first dungeon; then it stays locked. */
  @Test def theEldersCallAtTheFirstDungeon(): Unit = {
    val p = new Play(null, null)
    val out = p("give TELEPHONE", "run scripts.story.DungeonExterior 0", "wait 10000")
    assertTrue(has(out, "[say delvin:elder] story/dungeon0:phoneCalls/exterior/0"))
    assertTrue(has(out, "[quest] find-librarian started"))
    // The second run prints only a block change at 1,1, so the call does not repeat.
    assertEquals(Seq("[block] 1,1=155"), p("run scripts.story.DungeonExterior 0", "wait 5000"))
  }

  /** In the last room of the ninth dungeon the scythe gives way to the fridge; the room closes. */
  @Test def theFridgeAppears(): Unit = {
    // The scythe monster is spawned first at 10,3, where the room script then replaces it with the
    // fridge.
    val out = new Play(null, null)("spawn monster scythe 10 3", "run scripts.story.Dungeon9Room 8", "wait 5000")
    assertTrue(has(out, "[remove] SkeletonMob #scythe 10.0,3.0 state=0"))
    assertTrue(has(out, "[spawn] NPCMob #fridge 10.0,3.0 state=0"))
    // The link line shows the north exit pointing back into start.
    assertTrue(has(out, "[link] start N -> start"))
  }

  @Test def schoolIntroStartsItsQuestsOnceAndTheChildrenTalk(): Unit = {
    val p = new Play("scripts.npcs.IntroChicken", "npc", "dir:N")
    val out = p("tick 5", "run scripts.story.SchoolExterior", "wait 20000")
    assertTrue(has(out, "[quest] school started") && has(out, "[quest] chicken started"))
    // A second run on the same Play says nothing, so the intro and its quests start only once.
    assertFalse(p("run scripts.story.SchoolExterior", "wait 5000").exists(_.startsWith("[say")))
    assertEquals(Seq("[say npc:default] story/school:desks/2(story/school:names/catsiel)"),
      new Play("scripts.story.SchoolDesk", "block", "2")("interact", "tick 5").filter(_.startsWith("[say")))
    assertTrue(new Play("scripts.story.SchoolKid", "npc", "7")("tick 3", "interact", "tick 5")
      .contains("[say npc:default] story/school:children/tentaluchus/text"))
  }

  /** The school's south exit is disabled; an enabled link still leads out. */
  @Test def schoolSouthExitIsClosed(): Unit = {
    val p = new Play(null, null)
    // The link is set first, then SchoolInterior disables it, so walking to 10,13 stays in start.
    // Setting the link again in the next step restores the exit.
    p("link S scene:outside", "run scripts.story.SchoolInterior", "tick 2", "move 10 13")
    assertEquals("start", p.runner.scene.id)
    p("link S scene:outside", "move 10 13")
    assertEquals("scene:outside", p.runner.scene.id)
  }

  @Test def elderCaveTakesTheParcelAndGivesTheChicken(): Unit = {
    val p = new Play("scripts.story.ElderCaveExterior", "scene")
    // The parcel is handed over after the first run's dialogue, and the second run is the one that
    // takes it.
    p("wait 15000", "give WRAPPED_PARCEL")
    val out = p("run scripts.story.ElderCaveExterior", "wait 30000")
    assertTrue(has(out, "[flag] lanceFollowing=true") && has(out, "[flag] firstDungeonOpen=true"))
    assertFalse(p.player.getInventory.contains("WRAPPED_PARCEL"))
    val in = new Play("scripts.story.ElderCaveInterior", "scene")
    assertTrue(has(in("wait 20000"), "[give] WHISTLE"))
    // Besides the whistle, the interior makes CHICKEN the player's first pet.
    assertEquals("CHICKEN", in.player.getPets.get(0).getName)
  }

  @Test def laboratoryGatesAreLockedUntilTheSwitch(): Unit = {
    // Interacting twice still ends on the locked message.
    assertTrue(new Play("scripts.story.LaboratoryGates", "block")("interact", "tick 2", "interact", "tick 5")
      .exists(_.startsWith("[text] Huh, it's locked")))
    val out = new Play("scripts.story.LaboratoryGateSwitch", "block")("interact", "wait 3000")
    assertTrue(has(out, "[flag] laboratoryGateOpen=true"))
    assertTrue(out.exists(_.startsWith("[teleport] scene:world-laboratory:basement-ceiling")))
    assertTrue(has(new Play("scripts.story.LibraryCatalog", "block")("interact", "tick 3"), "[catalog] LIBRARY_BOOK0 lost"))
    // In chapter 7 (the level 6 key held) Paige speaks once the player nears the laboratory.
    assertTrue(has(new Play("scripts.story.LaboratoryExteriorEntry", "block")("give HAMMER",
      "spawn monster paige 5 5", "interact", "tick 2", "move 9.5 4.5", "wait 3000"),
      "[flag] paigeLaboratoryExteriorDialogue=true"))
  }

  @Test def palaceGuardsAndTheSouthWall(): Unit = {
    val out = new Play("scripts.story.PalaceExterior", "block")("give MISSINGLASSES", "interact", "wait 5000")
    // The palace exterior spawns three NPCs.
    assertEquals(3, out.count(_.startsWith("[spawn] NPCMob")))
    assertTrue(has(out, "[say guard:default] story/palace:exteriorGuardInitial"))
    assertTrue(has(new Play("scripts.story.PalaceSouthWall", "scene")("tick 2"), "[flag] palaceOpen=true"))
    assertTrue(has(new Play("scripts.story.CryptCutscene", "block")("interact", "wait 2000"), "[flag] doneCryptScene=true"))
  }

  @Test def skeletonMonarchsDefeatedOnce(): Unit = {
    val p = new Play(null, null)
    // Both monarchs share the id skeleton-monarch. The output must show both removed but the
    // defeat line only once.
    p("spawn monster skeleton-monarch 5 5", "spawn monster skeleton-monarch 15 5",
      "run scripts.story.PalaceSkeletonMonarchRoom scene:x", "tick 10")
    val out = p("hurt skeleton-monarch sword 99", "wait 3000")
    assertEquals(1, out.count(_ == "[say npc:default] story/palace:monarchs/defeated"))
    assertTrue(has(out, "[flag] skeletonMonarchsDefeated=true"))
    assertEquals(2, out.count(_.startsWith("[remove] SkeletonMob #skeleton-monarch")))
  }

  @Test def glitchCityLinksItsEdgesAndSpawnsMonsters(): Unit = {
    val p = new Play("scripts.story.GlitchTunnelTeleport", "block", "glitchcity")
    // The tunnel asks before teleporting. yes accepts, and each wait lets one step finish.
    p("interact", "wait 2000", "yes", "wait 2000")
    val out = p("run scripts.story.GlitchCity", "tick 3")
    // Only the last link line is compared, since earlier link lines may come from the teleport.
    assertEquals("[link] scene:world-glitchcity:entry W -> scene:world-glitchcity:0,2",
      out.filter(_.startsWith("[link]")).last)
    assertEquals(3, out.count(_.startsWith("[spawn]")))
    // A tunnel whose exit was not generated yet stays shut.
    assertTrue(has(new Play("scripts.story.GlitchTunnelBlock", "block", "westTunnel")("interact", "tick 3"),
      "[block] 10,4=202"))
  }

  @Test def theShadowIsSummonedOnce(): Unit = {
    val p = new Play("scripts.story.ShadowTemplePowerSlot", "block")
    val out = p("give POWER0", "interact", "tick 3", "yes", "wait 20000")
    assertTrue(has(out, "[achievement] unlock_shadow") && has(out, "[quest] multiplayer complete"))
    // Filtering to tagged lines shows that a second interaction prints only the after line and no
    // second summoning.
    assertEquals(Seq("[say shadowlenna:evilgrin] descriptions/shadow-temple:power-slot/after"),
      p("interact", "tick 5").filter(_.startsWith("[")))
  }

  /** A player named Lance (the setting player.name) clashes with Lance's name. */
  @Test def theShadowRemarksOnAPlayerNamedLance(): Unit = {
    // The property is set before the Play is built and cleared in finally, so other tests keep the
    // default name.
    System.setProperty("player.name", "Lance")
    try assertTrue(has(new Play("scripts.story.ShadowTemplePowerSlot", "block")("give POWER0", "interact", "tick 3", "yes",
      "wait 20000"), "[achievement] name_lance"))
    finally System.clearProperty("player.name")
  }

  @Test def smallStoryScripts(): Unit = {
    assertTrue(has(new Play("scripts.story.PhonePickedUp", "scene")("tick 3"), "[give] STEEL_SWORD"))
    assertTrue(has(new Play("scripts.story.SelfView", "block")("interact", "tick 5"),
      "[say lenna:shocked] encounters/devs:computer/1"))
    assertTrue(has(new Play("scripts.story.BankInterior", "scene")("tick 3"), "[flag] bankIntro=true"))
    assertTrue(new Play("scripts.story.PaigeInLove", "npc")("wait 2000").count(_.startsWith("[spawn] FloatyHeartMob")) >= 10)
    assertTrue(new Play("scripts.story.MoneySpawner", "npc")("interact", "wait 2000").count(_.contains("pickup:COIN")) > 5)
    // This has no assertion. The test only needs ChairmanDeath to run without throwing.
    new Play("scripts.story.ChairmanDeath", "npc")("interact", "tick 3")
  }

  /** With four dungeons mapped, Lenna's bank intro plays once. */
  @Test def bankIntroOnceFourDungeonsAreMapped(): Unit = {
    val p = new Play(null, null)
    // Both runs share one Play, so a count of one shows the intro plays once.
    assertEquals(1, p("mapped 4", "run scripts.story.BankInterior", "tick 60", "run scripts.story.BankInterior", "tick 60")
      .count(_ == "[say lenna:thinking] story/guildbank:intro/lenna_dungeon"))
  }

  /** The rules: the chapter is one past the highest dungeon whose key is held; elements count. */
  @Test def chapterElementsAndBosses(): Unit = {
    val p = new Play(null, null)
    // A fresh player has chapter 0, no elements and Delvin unidentified.
    assertTrue(has(p("run scripts.story.StoryProbe", "tick 2"), "[chapter] 0 elements=0 delvin=false"))
    assertTrue(has(p("give MINES", "give BOMBS", "give ELEMENT1", "run scripts.story.StoryProbe", "tick 2"),
      "[chapter] 3 elements=1 delvin=false"))
    val bosses = p("run scripts.story.StoryProbe", "tick 2").find(_.startsWith("[boss]")).get
    // The entries follow dungeon index order, 0 to 7.
    assertEquals("[boss] azraflail:f,crabaddon:m,catsiel:f,hatasiah:f,headraniel:m,sandolphin:f,santaquiel:m,tentaluchus:m", bosses)
  }

  /** Outside story mode (a board id) the drop warps to onWin and starts no memory. */
  @Test def outsideStoryModeTheDropWarps(): Unit = {
    // The property is cleared in finally so later tests run in story mode again.
    System.setProperty("config.boardId", "board")
    try {
      val out = new Play("scripts.story.BossDeath", "npc", "1", "scene:won")("interact", "tick 5",
        "hurt npc sword 99", "tick 60", "move 10 4", "wait 1000")
      assertTrue(has(out, "[give] ELEMENT1"))
      assertTrue(out.exists(_.startsWith("[teleport] scene:won")))
      assertFalse(out.exists(_.contains("memory")))
    } finally System.clearProperty("config.boardId")
  }
}
