/*
 * Each test starts a Play with a script class, the kind of object it is attached to and the
 * script's arguments, then feeds it runner command lines and checks the printed output lines. The
 * tests cover the cave, grove, block, decal, timed-event and teleport scripts. Several tests call
 * the same Play twice, so the second call sees the world state the first left behind. That is how
 * they check that one-time effects stay one-time.
 */
package scripts.travel

import org.junit.Assert._
import org.junit.Test
import scala.util.continuations._
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.Play
import scripts.misc.TimedEvents

/** Queues event "e" a minute ahead with an arg and prints when it runs. */
class TimedEventsProbe extends AdvancedScript[Scene] with TimedEvents {
  /**
   * The body runs under CPS continuations, so each step that waits for game time suspends the
   * script instead of blocking the frame loop.
   */
  def run(): Unit @cpsParam[Unit, Unit] = {
    queueTimedEvent("e", minutesFromNow(1), Some(new net.bytten.json.JSON(Integer.valueOf(7))))
    // The handler map is keyed by event name, and each handler receives the queued argument as an
    // Option. With the argument 7 and a total of 62040, the handler prints "e 7 at 62040".
    runTimedEvents(Map("e" -> { a => engine.print("event", "e " + a.get + " at " + getWorld.getWorldTimer.getTotal); cpsPass }))
  }
}

/** The scene scripts and the rules they rest on. */
class SceneScriptsTest {
  @Test def spealmanExplainsCavesOnce(): Unit = {
    val p = new Play("scripts.CaveEntrance", "scene")
    val out = p("tick 300")
    assertEquals(4, out.count(_.startsWith("[say npc:default] encounters/caves:spealman/")))
    assertTrue(out.contains("[flag] cavesExplained=true") && out.exists(_.matches("\\[give\\] POTION_.*")))
    // The script runs a second time on the same world, and it must not spawn the NPC again.
    assertFalse(p("run scripts.CaveEntrance", "tick 60").exists(_.startsWith("[spawn]")))
  }

  @Test def secretGroveLinksTheEdgeAndEndsTheWoodcutterQuest(): Unit = {
    val p = new Play("scripts.RevealSecretGroveScript", "block", "dir:E", "scene:grove")
    val out = p("interact", "tick 300")
    assertEquals("[link] start E -> scene:grove", out.head)
    assertTrue(out.contains("[quest] woodcutter complete") && out.contains("[give] ERROR_LOG"))
    // A second reveal must not give the reward item again.
    assertFalse(p("interact", "tick 300").contains("[give] ERROR_LOG"))
  }

  @Test def blockAndDecalScripts(): Unit = {
    val p = new Play("scripts.ResetBlockScript", "block", "10", "4", "141", "QUEST")
    assertEquals(Seq("[block] 10,4=141"), p("interact", "tick 1"))
    assertEquals(Seq(), p("run scripts.DestroyBlockIfSaveOutOfDate", "tick 1"))
    // The save-file version is cleared in the WORLD persistence, and the hook on block 10,4 is
    // swapped for DestroyBlockIfSaveOutOfDate. The same interact then turns the block into 140,
    // where the earlier run printed nothing.
    p.runner.world.getPersist(net.bytten.inceptus.persist.Persist.Kind.WORLD).setVar("saveFileVersion", null)
    p.runner.scene.getBlock(10, 4).setOnPlayerInteract(new net.bytten.inceptus.scripting.ScriptHook(
      p.runner.scene.getBlock(10, 4), classOf[scripts.DestroyBlockIfSaveOutOfDate]))
    assertEquals(Seq("[block] 10,4=140"), p("interact", "tick 1"))
    val roof = new Play("scripts.ResetBlockScript", "scene", "1", "1", "3")
    assertTrue(roof("tick 1", "run scripts.misc.GlitchRoofTiles", "tick 1").last.startsWith("[block] 1,1="))
    assertEquals(Seq("[decal] bloodstain (10.0, 4.0)", "[remove] NPCMob # 10.0,4.0 state=0"),
      new Play("scripts.misc.Bloodstain", "npc")("tick 1").filterNot(_.startsWith("[spawn]")).map(_.replace("#npc", "#")))
    val fire = new Play("scripts.misc.Permafire", "npc")
    fire("tick 1")
    assertNotNull(fire.runner.findMob("permafire"))
    assertTrue(new Play("scripts.misc.Pentagram", "npc")("tick 1", "state").exists(_.contains("NPCMob #npc")))
  }

  @Test def aScriptErrorIsAnErrorLine(): Unit = { // ResetBlockScript asserts its args
    val p = new Play("scripts.ResetBlockScript", "block")
    // The commands go straight to the runner, and the check reads p.lines, which holds all the
    // output. The closing state line shows the runner went on after the script failed.
    Seq("interact", "tick 3", "state").foreach(p.runner.command)
    assertTrue(p.lines.exists(_.startsWith("[error] scripts.ResetBlockScript: java.lang.AssertionError")))
    assertTrue(p.lines.last.startsWith("[state]"))
  }

  @Test def timedEventsRunAfterTheirTimeWithTheirArgs(): Unit = {
    val p = new Play("scripts.travel.TimedEventsProbe", "scene")
    assertFalse(p("wait 60000").exists(_.startsWith("[event]")))
    val out = p("wait 2100").filter(_.startsWith("[event]"))
    assertEquals(1, out.size)
    // A minute of waiting alone prints no event. After a further 2100, exactly one event prints,
    // with a total between 62000 and 62099. More waiting prints nothing, so the event fires once.
    assertTrue(out.head, out.head.matches("\\[event\\] e 7 at 620\\d\\d"))
    assertFalse(p("wait 70000").exists(_.startsWith("[event]")))
  }

  @Test def teleportOnlyWithAgreement(): Unit = {
    val p = new Play("scripts.TeleportScript", "block", "scene:x")
    // Answering no prints only the confirmation, leaves the player in "start" and clears the scene
    // request.
    assertEquals(Seq("[confirm] scene request: scene:x"), p("interact", "tick 2", "no", "tick 5"))
    assertEquals("start", p.runner.scene.id)
    assertNull(p.runner.scene.getPlayerMob.getSceneRequest)
    assertEquals("[teleport] scene:x (10.0, 6.0)", p("interact", "tick 2", "yes", "tick 2").last)
  }
}
