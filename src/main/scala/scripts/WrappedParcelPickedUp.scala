/*
 * After a wrapped parcel is picked up with the extra-damage option on, the world is frozen while a
 * dialogue asks the player to choose a starting sword, and the choice is stored in the
 * startingSword variable. With the option off, the script passes at once.
 */
package scripts

import assets.Strings
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.json.JSON

class WrappedParcelPickedUp extends AdvancedScript[Nothing] {
  def run() =
    if (!getEngine.getConfig.isExtraDamage) cpsPass() else {
      nextFrame()
      withWorldFrozen {
        val lennaD = dialogue("/dialogue/lenna.json")
        lennaD.emoteSayRef("thinking", "story/eldercave:wrappedParcel/dialogue")
        val sword = ask(Strings.get("story/eldercave:wrappedParcel/question"), List(
          Strings.get("story/eldercave:wrappedParcel/LANCE_SWORD"),
          Strings.get("story/eldercave:wrappedParcel/CLAYMORE_SWORD"),
          Strings.get("story/eldercave:wrappedParcel/STILETTO_SWORD"),
          Strings.get("story/eldercave:wrappedParcel/STEEL_SWORD"))) match {
            // Answer indexes follow the order of the four options above.
            case 0 => Some("LANCE_SWORD")
            case 1 => Some("CLAYMORE_SWORD")
            case 2 => Some("STILETTO_SWORD")
            // Choosing the steel sword stores None rather than an id.
            case 3 => None
          }
        // Some(id) becomes Some(JSON of id), and None stays None.
        setVar("startingSword", sword map (new JSON(_)))
      }
    }
}
