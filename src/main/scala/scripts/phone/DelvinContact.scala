/*
 * Handles phone calls to Delvin: the contact entry's portrait depends on whether he is identified,
 * and a call picks its reply from room, quest, chapter and mapped-dungeon count.
 */
package scripts.phone

import scripts.npcs.Delvin
import scripts.story.misc.Story

class DelvinContact extends PhoneContactScript with Delvin with Story {

  override def contactInfo =
    // The portrait switches from elder to default once Delvin is identified.
    if (delvinIdentified) Some("delvin", portrait + ":/default")
    else Some("delvin", portrait + ":/elder")

  override def contactNpcTag = Some("delvin")

  override def call() = {

    val D = dialogue(portrait)
    chapter.toString

    // Returns true when Delvin answers, otherwise the result of noAnswer().
    if (inSameRoom) {
      D.sayRef("story/delvin:telephoneSameRoom")
      true
    } else if (getQuest("find-librarian").isStarted) {
      if (chapter < 4)
        D.emoteSayRef("elder", "story/delvin:questAssistance/firstIsland")
      else if (chapter == 4 && getPlayerData.getDungeonsMapped < 8)
        D.emoteSayRef("elder", "story/delvin:questAssistance/bridge")
      else {
        if (delvinIdentified) {
          interact()
        } else {
          D.emoteSayRef("elder", "story/delvin:questAssistance/secondIsland")
        }
      }
      true
    } else noAnswer()
  }
}
