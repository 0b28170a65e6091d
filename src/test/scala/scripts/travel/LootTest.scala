/*
 * Runs the loot scripts attached to a block, a pickup or a game hook through Play and compares the
 * spawn, block and teleport lines they print. spawned keeps just the spawn lines, which most
 * checks count or match. A seed command pins random outcomes. Interacting twice on the same Play
 * and counting one drop shows a one-shot rule.
 */
package scripts.travel

import org.junit.Assert._
import org.junit.Test
import scripts.Play

/** The loot scripts on a block. */
class LootTest {
  def spawned(out: Seq[String]) = out.filter(_.startsWith("[spawn]"))

  @Test def dropsComeFromTheirItemOrPool(): Unit = {
    assertEquals(Seq("[spawn] PickupMob #pickup:ARROW 10.0,4.0 z=0.25 state=0"),
      spawned(new Play("scripts.DropLootScript", "block", "ARROW")("interact", "tick 2")))
    // Argument 5 selects the prize. Either of two items may come out, so the check accepts both.
    val prize = spawned(new Play("scripts.CavePrizeLootScript", "block", "5")("interact", "tick 2"))
    assertTrue(prize.toString, prize.size == 1 && Seq("SILVER_SHIELD", "SPRING").exists(i => prize.head.contains(i + " 10.0,6.0")))
    val fall = new Play("scripts.LootFallScript", "block", "BOMBS")
    fall("interact", "tick 2")
    // The bombs pickup is looked up by id and cast to PickupMob to read its fallFromSky field.
    assertTrue(fall.runner.scene.getMobs.toString.nonEmpty && fall.runner.findMob("pickup:BOMBS")
      .asInstanceOf[net.bytten.inceptus.model.mob.PickupMob].fallFromSky)
  }

  @Test def graveRobbingIsLootOrASkeleton(): Unit = {
    def rob(seed: Int) = new Play("scripts.GraveRobScript", "block", "grave")("seed " + seed, "interact", "tick 2")
    // Twelve seeds are expected to cover both outcomes. Running rob(3) twice shows that one seed
    // gives identical lines.
    val outcomes = (0 until 12).map(rob)
    assertTrue(outcomes.exists(o => spawned(o).exists(_.contains("PickupMob"))))
    assertTrue(outcomes.exists(o => o.contains("[sound] fart") && spawned(o).exists(_.startsWith("[spawn] SkeletonMob"))))
    assertEquals(rob(3), rob(3))
  }

  @Test def caveDropMakesAHoleIntoACave(): Unit = {
    val p = new Play("scripts.GraveCaveDropScript", "block", "blueprint:map:world-cave1", "scene:world-cave1:top")
    // Interacting grants the achievement and changes the block at 10,4.
    assertEquals(Seq("[achievement] grave_tomb", "[block] 10,4=110"), p("interact", "tick 2"))
    // Stepping onto 10.5,4.5 asks to change scene. yes generates the cave map and teleports the
    // player to the same coordinates there.
    assertEquals(Seq("[confirm] scene request: scene:world-cave1:top", "[generate] map:world-cave1 from the runner",
      "[teleport] scene:world-cave1:top (10.5, 4.5)"), p("move 10.5 4.5", "tick 2", "yes", "tick 2"))
    assertEquals(Seq("[block] 10,4=30"), new Play("scripts.PortableHoleScript", "block")("interact", "tick 2"))
  }

  @Test def bookcaseGivesOneLostBookThenIsEmpty(): Unit = {
    val p = new Play("scripts.BookcaseOfStolenBooks", "block")
    val first = p("interact", "tick 2")
    // The book number varies, so only the form of the line is matched.
    assertTrue(first.head.matches("\\[give\\] LIBRARY_BOOK\\d"))
    assertEquals("[text] Hey! There's a library book here!", first(1))
    assertEquals(Seq("[text] Despite appearances, this bookcase is empty."), p("interact", "tick 2"))
  }

  @Test def parcelChoosesTheStartingSword(): Unit = {
    val p = new Play("scripts.WrappedParcelPickedUp", "pickup")
    // extraDamage is switched on before interacting. With it, the parcel offers a sword menu, and
    // the plain Play below shows no menu.
    p.engine.getConfig.extraDamage = true
    assertTrue(p("interact", "tick 5").contains("  2. story/eldercave:wrappedParcel/CLAYMORE_SWORD"))
    // Choosing 2 stores the claymore as the starting sword and unfreezes the world.
    assertEquals(Seq("[var] startingSword=\"CLAYMORE_SWORD\"", "[unfrozen] world"), p("choose 2", "tick 2"))
    val plain = new Play("scripts.WrappedParcelPickedUp", "pickup")
    assertFalse(plain("interact", "tick 5").exists(_.startsWith("[menu]")))
  }

  @Test def lootOnceSpotsDropOnlyOnce(): Unit = {
    val p = new Play("scripts.RandomLootOnceScript", "block", "common")
    assertEquals(1, spawned(p("interact", "tick 2", "interact", "tick 2")).size)
    // The block at 10,4 keeps a looted mark after the drop.
    assertTrue(p.runner.scene.getBlock(10, 4).isLooted)
  }

  @Test def lootHooksDropOnceAndAreCleared(): Unit = { // the hooks the game fires
    assertEquals(1, spawned(new Play("scripts.DropLootScript", "loot", "BOMBS")("interact", "tick 2", "interact", "tick 2")).size)
    val fall = new Play("scripts.LootFallScript", "enemiesdefeated", "POTION_HEALING")
    // While b is alive, killing a drops nothing. The next step kills b, which brings one drop, and
    // then c, which adds none, so the hook fires once and is cleared.
    assertEquals(Seq(), spawned(fall("spawn monster a 3 3", "spawn monster b 5 3", "tick 2", "hurt a sword 5", "tick 2"))
      .filter(_.contains("Pickup")))
    assertEquals(1, spawned(fall("hurt b sword 5", "tick 2", "spawn monster c 5 5", "tick 2", "hurt c sword 5", "tick 2"))
      .count(_.contains("Pickup")))
    val load = new Play("scripts.LootFallOnSceneLoad", "sceneload", "ARROW")
    // load.lines holds the output from building the Play. Leaving north to b and returning south
    // to start loads the scene again, yet across all of this there is still one drop.
    assertEquals(1, spawned(load.lines ++ load("tick 2", "link N b", "move 10 -1", "link S start", "move 10 13", "tick 2")).size)
  }
}
