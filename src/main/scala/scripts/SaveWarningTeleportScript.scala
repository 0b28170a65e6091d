/*
 * Shows a save recommendation before a teleport and offers to save. It then teleports to the scene
 * id in the first argument, whether or not the player accepts.
 */
package scripts

import assets.Strings
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.GameObject

class SaveWarningTeleportScript extends AdvancedScript[GameObject] {

  setSavePointOnTeleport = false

  override def run() = {
    showText(Strings.get("ui/common:saveRecommendation/0"))
    if (confirm(Strings.get("ui/common:saveRecommendation/1"))) {
      getEngine().save(null)
      waitUntilTop()
      teleport(arg[String](0))
    }
    else teleport(arg[String](0))
  }

}
