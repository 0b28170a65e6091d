/*
 * Drives the pet scripts through the Play runner by feeding it text commands and checking the
 * lines it prints. recruitBat builds the shared setup: a player with a given heart count talks to
 * an NPC running the bat recruit script and accepts. Later commands go to the same Play, so
 * assertions see the hearts, pets and mob states left by earlier steps. Each pet's interact script
 * is checked for its spoken line, and the player's state is checked again after a wait.
 */
package scripts.pets

import org.junit.Assert._
import org.junit.Test
import scripts.Play

class PetsTest {
  /**
   * Sets the hearts, interacts, gives the confirm prompt three ticks to appear, answers yes and
   * runs five more ticks. It returns the Play rather than its output, so callers can keep sending
   * commands to the same game.
   */
  def recruitBat(hearts: Int): Play = {
    val p = new Play("scripts.RecruitPetBatScript", "npc")
    p("hearts " + hearts, "interact", "tick 3", "yes", "tick 5")
    p
  }

  @Test def batFollowsForTwoHearts(): Unit = {
    val out = recruitBat(3)("state")
    // Three hearts before and 1.0 after, so the bat costs two hearts here.
    assertTrue(out.contains("[state] hearts=1.0 pets=BAT phone="))
    assertTrue(out.exists(l => l.contains("PetBatMob #pet,bat") && l.endsWith("following")))
  }

  @Test def recruitRules(): Unit = {
    // Cannot pay: two hearts are not more than two.
    val poor = recruitBat(2)
    // lines is read here because recruitBat discards the output of its own call.
    assertTrue(poor.lines.contains("[text] You don't have enough hearts!"))
    assertTrue(poor("state").contains("[state] hearts=2.0 pets= phone="))
    // Swap: the free chicken asks no price, only whether the bat is dismissed.
    val swap = recruitBat(3)
    val out = swap("run scripts.RecruitPetChickenScript --on npc", "interact", "tick 3", "yes", "tick 5", "state")
    assertTrue(out.contains("[confirm] Dismiss BAT and have CHICKEN follow you instead?"))
    assertFalse(out.exists(_.startsWith("[confirm] I AM ERROR")))
    assertTrue(out.contains("[state] hearts=1.0 pets=CHICKEN phone="))
    // The dismissed bat stays at its spot in the scene but is no longer in the following state.
    assertTrue(out.contains("[state]   PetBatMob #pet,bat 10.0,4.0 state=-102"))
    assertTrue(out.exists(l => l.contains("PetChickenMob #pet,chicken") && l.endsWith("following")))
    // Saying no to the swap keeps the bat.
    val keep = recruitBat(3)("run scripts.RecruitPetChickenScript --on npc", "interact", "tick 3", "no", "tick 5", "state")
    assertTrue(keep.contains("[state] hearts=1.0 pets=BAT phone="))
  }

  @Test def interactScriptsSayTheirLineAndPet(): Unit = {
    for (pet <- Seq("Bat", "Phoenix", "Pumpkin")) {
      val p = new Play("scripts.pets." + pet + "InteractScript", "npc")
      val out = p("interact", "tick 5", "state")
      assertTrue(out.contains("[say npc:default] descriptions/pets:" + pet.toLowerCase))
      // The player's state is read once during the script and once after wait 800, so the test
      // covers the state being set and then cleared.
      assertTrue(out.contains("[state]   PlayerMob #player 10.0,6.0 state=10"))
      assertTrue(p("wait 800", "state").contains("[state]   PlayerMob #player 10.0,6.0 state=0"))
    }
    val chicken = new Play("scripts.pets.ChickenInteractScript", "npc")
    // The chicken is handed the ash before the interaction, and the empty items field in the final
    // state shows the ash was used up.
    val out = chicken("give PHOENIX_ASH", "interact", "wait 1000", "state")
    assertTrue(out.contains("[say npc:default] descriptions/pets:chicken"))
    assertTrue(out.contains("[use] PHOENIX_ASH"))
    assertTrue(out.contains("[state] coins=0 items= quests="))
  }
}
