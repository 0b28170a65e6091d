/*
 * Runs each travel script on the object the runner attaches it to. The tests drive interact, move
 * and yes or no answers, then check the teleport, generate, save and sound lines it prints. Block
 * scripts sit on block 10,4 as both its interact and touch hook. So stepping onto 10.5,4.5 floors
 * to that block and starts the script without an interact.
 */
package scripts.travel

import org.junit.Assert._
import org.junit.Test
import scripts.Play

/** The travel scripts as the runner attaches them. */
class TravelTest {
  @Test def teleportAsksThenMovesAndRecordsTheWarp(): Unit = {
    val p = new Play("scripts.TeleportScript", "block", "scene:x")
    // The move alone triggers the confirmation through the touch hook, and the yes answer then
    // teleports the player to the spot where they stand.
    assertEquals(Seq("[confirm] scene request: scene:x"), p("move 10.5 4.5", "tick 3"))
    assertEquals(Seq("[teleport] scene:x (10.5, 4.5)"), p("yes", "tick 2"))
    assertTrue(p.player.getUsableWarps.contains("scene:x"))
    val save = new Play("scripts.SaveAfterTeleportScript", "block", "scene:y")
    // The first output line is dropped. Two yes answers are needed: one to teleport and one to
    // accept the save offer.
    assertEquals(Seq("[teleport] scene:y (10.0, 6.0)", "[confirm] ui/common:saveOffer", "[save] scene:y"),
      save("interact", "tick 3", "yes", "tick 2", "yes", "tick 2").drop(1))
    val forced = new Play("scripts.ForceTeleportScript", "block", "scene:z")
    assertEquals(Seq("[teleport] scene:z (10.0, 6.0)"), forced("interact", "tick 2"))
  }

  @Test def teleportToAWarpInfoArg(): Unit = { // an arg warp:<scene>@<x>,<y> is a WarpInfo
    // The argument is parsed into a WarpInfo. The expected scene reads "world" where the argument
    // had "*", and the position comes from the argument.
    val p = new Play("scripts.TeleportScript", "block", "warp:scene:*-overworld:pier@3.5,7.5")
    assertEquals("[teleport] scene:world-overworld:pier (3.5, 7.5)", p("move 10.5 4.5", "tick 3", "yes", "tick 2").last)
  }

  @Test def bicycleNeedsWarp(): Unit = {
    assertEquals(Seq("[teleport] scene:x (10.0, 6.0)"), new Play("scripts.BicycleScript", "block", "scene:x")("interact", "tick 2"))
    val off = new Play("scripts.BicycleScript", "block", "scene:x")
    // With warping disabled, the bicycle speaks the warpDisabled line instead of teleporting.
    off.engine.getLocalPlayer.setWarpEnabled(false)
    assertEquals(Seq("[say npc:default] ui/map:warpDisabled"), off("interact", "tick 3"))
  }

  @Test def generatedMapsThenTeleport(): Unit = {
    val tmx = new Play("scripts.TMXGenerateTeleportScript", "block", "map:*-store", "/tmx/store.json", "scene:*-store:in")
    assertEquals(Seq("[generate] map:world-store from /tmx/store.json", "[teleport] scene:world-store:in (10.0, 6.0)"),
      tmx("interact", "tick 2", "yes", "tick 2").drop(1))
    val store = new Play("scripts.StatusEffectStoreTeleportScript", "block", "blueprint:map:world-ses", "x")
    assertTrue(store("interact", "tick 2", "yes", "tick 2").contains("[teleport] scene:world-ses:entry0 (10.0, 6.0)"))
    // Completing the find-tressa quest moves the entrance from entry0 to entry1.
    assertTrue(store("quest find-tressa complete", "interact", "tick 2", "yes", "tick 2")
      .contains("[teleport] scene:world-ses:entry1 (10.0, 6.0)"))
    val cave = new Play("scripts.CaveGenerateTeleportScript", "block", "blueprint:map:world-cave2", "scene:world-cave2:a")
    // Placing the player in world-cave1 first is what makes the second cave count as nested.
    cave.runner.world.gotoScene("scene:world-cave1:a", new net.bytten.gameutil.Vec2D(10, 4.5))
    assertTrue(cave("interact", "tick 2").contains("[achievement] nested_cave"))
  }

  @Test def saveWarningSavesOnYesOnly(): Unit = {
    val yes = new Play("scripts.SaveWarningTeleportScript", "block", "scene:x")
    assertEquals(Seq("[text] ui/common:saveRecommendation/0", "[confirm] ui/common:saveRecommendation/1"), yes("interact", "tick 4"))
    assertEquals(Seq("[save] start", "[teleport] scene:x (10.0, 6.0)"), yes("yes", "tick 3"))
    val no = new Play("scripts.SaveWarningTeleportScript", "block", "scene:x")
    // The two prompt lines are dropped. A no answer still teleports, only without the save line.
    assertEquals(Seq("[teleport] scene:x (10.0, 6.0)"), no("interact", "tick 4", "no", "tick 3").drop(2))
  }

  @Test def pickupsTeleportOrWin(): Unit = {
    assertEquals("[teleport] scene:y (10.0, 6.0)", new Play("scripts.PickupTeleportScript", "pickup", "scene:y")("interact", "tick 2").last)
    assertEquals("[win] game over", new Play("scripts.PickupGameOverWinScript", "pickup")("interact", "tick 2").last)
  }

  @Test def glitchWarpLiftsThenTeleports(): Unit = {
    val p = new Play("scripts.GlitchWarp", "block", "scene:glitch")
    val out = p("tick 2", "move 10.5 4.5", "tick 40")
    // The world is frozen for the whole lift and released only after the teleport.
    assertEquals(Seq("[frozen] world", "[sound] head_respawn", "[teleport] scene:glitch (10.5, 4.5)", "[unfrozen] world"), out)
  }

  @Test def fallMusicAndSoundTest(): Unit = {
    val fall = new Play("scripts.PlayerFallZ", "block")
    assertEquals(Seq("[sound] falling"), fall("move 10.2 4.7", "tick 1"))
    // After the falling sound, the player's Z has been set to 1.0.
    assertEquals(1.0, fall.runner.scene.getPlayerMob.getZ, 0)
    assertEquals(Seq("[music] cave"), new Play("scripts.SetMusic", "scene", "cave")("tick 1"))
    val menu = new Play("scripts.SoundTest", "block")("interact", "tick 2", "choose 2", "tick 1")
    // The menu lists tracks as index and name, numbered from 1, with Cancel as entry 10. Choosing
    // 2 plays cave.
    assertEquals(Seq("[menu] Sound Test", "  1. 00 8fridge", "  2. 01 cave"), menu.take(3))
    assertEquals(Seq("  10. Cancel", "[music] cave"), menu.takeRight(2))
  }
}
