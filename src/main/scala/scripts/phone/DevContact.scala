/*
 * Phone contact whose call plays a line picked by context: a same-room line, a refusal when the
 * story-timer option is on, or otherwise a phone line that also unlocks an achievement and opens
 * the cheat menu.
 */
package scripts.phone

import net.bytten.inceptus.frontend.FrontendConfig
import net.bytten.inceptus.frontend.FrontendConfig.BoolOption
import platform.PlatformAPI
import scripts.story.misc.Cheats

class DevContact extends PhoneContactScript with Cheats {
  override def contactInfo = Some("tom", "/dialogue/tom.json:/default")
  override def contactNpcTag = Some("tom")

  override def call() = {
    val D = dialogue("/dialogue/tom.json")

    if (inSameRoom)
      D.sayRef("encounters/devs:telephoneSameRoom/tom")
    else {
      if (FrontendConfig.getConfig.get(BoolOption.STORY_TIMER)) {
        D.sayRef("encounters/devs:tom/cheatsDisabled")
      } else {
        D.sayRef("encounters/devs:tom/phone")
        // Called on each eligible call, before the cheat menu opens.
        PlatformAPI.setAchievement("cheat_menu")
        cheatMenu()
      }
    }

    true
  }
}
