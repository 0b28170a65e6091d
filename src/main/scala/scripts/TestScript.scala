/*
 * Loads a batch of character dialogues, then plays a short sequence of lines spoken with different
 * emotes while the player is frozen.
 */
package scripts

import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations.cpsParam

class TestScript extends AdvancedScript[Scene] {
  /**
   * The cpsParam annotation puts this body under the continuations transform, so calls inside it
   * can capture the rest of the script and resume it later.
   */
  override def run(): Unit @cpsParam[Unit, Unit] = {
    // Loaded for their side effects; only the last few are used below.
    dialogue("/dialogue/chicken.json")
    dialogue("/dialogue/shadowlenna.json")
    dialogue("/dialogue/lenna.json")
    val archangelLennaD = dialogue("/dialogue/archangellenna.json")
    dialogue("/dialogue/paige.json")
    dialogue("/dialogue/prince.json")
    dialogue("/dialogue/lance.json")
    dialogue("/dialogue/boss-tentaluchus.json")
    dialogue("/dialogue/boss-crabaddon.json")
    dialogue("/dialogue/boss-azraflail.json")
    dialogue("/dialogue/boss-sandolphin.json")
    dialogue("/dialogue/boss-headraniel.json")
    dialogue("/dialogue/delvin.json")
    dialogue("/dialogue/elder.json")
    dialogue("/dialogue/claymore.json")
    dialogue("/dialogue/pizzaguy.json")

    // Only these three and archangelLennaD are kept in vals, because they are the ones that speak
    // below.
    val maxwellD = dialogue("/dialogue/maxwell.json")
    val guardD = dialogue("/dialogue/guard.json")
    val chairmanD = dialogue("/dialogue/chairman.json")

    // Each emoteSay takes an emote name and then the text, and the lines play in the order
    // written, from Maxwell to Archangel Lenna.
    withPlayerFrozen {
      maxwellD.emoteSay("default", "beep boop")
      maxwellD.emoteSay("shocked", "boop beep")
      guardD.emoteSay("default", "Halt!")
      chairmanD.emoteSay("default", "Hmm...")
      chairmanD.emoteSay("greedy", "Money!")
      chairmanD.emoteSay("archangel", "Gimme money!")
      archangelLennaD.emoteSay("cloaked", "Like my bathrobe?")
      archangelLennaD.emoteSay("default", "It's morphin' time!")
    }
  }
}
