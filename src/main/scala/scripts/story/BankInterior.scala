package scripts.story

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.story.misc.Story

class BankInterior extends AdvancedScript[GameObject] with Story {

  // Lenna's bank introduction, played once on the first visit to the guildhall.
  override def run() = {
    if (!questFlag("bankIntro")) {
      // only show the dialogue once the player has mapped at least four dungeons
      if (getPlayerData.getDungeonsMapped >= 4) {
        withPlayerFrozen {
          sleep(500)
          val lennaD = dialogue("/dialogue/lenna.json")
          lennaD.emoteSayRef("thinking", "story/guildbank:intro/lenna_dungeon")
        }
      } else cpsPass
      // Set on both branches, so a first visit with fewer than four dungeons mapped skips the
      // intro for good.
      setQuestFlag("bankIntro", true)
    }
  }
}
