/*
 * A phone contact that plays an intro line only on the first call and then sets the calledTombs
 * quest flag. If the player confirms, it unlocks an achievement, pushes a Twine game layer, waits
 * at waitUntilTop and then speaks a game-over line.
 */
package scripts.phone

import scala.util.continuations._
import assets.Strings
import net.bytten.inceptus.logic.layer.TwineLayer
import assets.Assets
import platform.PlatformAPI
import scripts.story.misc.Story

class TombsContact extends PhoneContactScript with Story {

  def portrait = "/dialogue/tombs.json"

  override def contactInfo = Some(("tombs", portrait + ":/default"))

  override def call(): Boolean @cpsParam[Unit, Unit] = {
    val url = Assets.getResource("/data/twine.xml")
    val d = dialogue(portrait)

    // The intro is only played on the first call
    if (!calledTombs)
      d.sayRef("telephone/tombs:intro")
    else
      // Both branches of a CPS-typed if must carry the continuation type, so the no-intro branch
      // passes through with cpsPass.
      cpsPass

    setQuestFlag("calledTombs", true)

    if (confirm(Strings.get("telephone/tombs:playQuestion"))) {
      PlatformAPI.setAchievement("play_tombs")
      getEngine.pushLayer(new TwineLayer(getEngine, url, "Tombs & Tentacles"))

      waitUntilTop

      d.sayRef("telephone/tombs:gameover")
    }
    else {
      cpsPass
    }
    true
  }
}
