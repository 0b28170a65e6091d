/*
 * NPC script for the fleeing chairman, placed by its first argument in the bank (0) or at the
 * bridge (1). It deletes itself outside chapter 4 or once its quest state is recorded, otherwise
 * plays its scene with the player frozen.
 */
package scripts.npcs

import scala.util.continuations._

import net.bytten.gameutil.Direction._
import net.bytten.inceptus.scripting._
import scripts.story.misc.Story

class EscapingChairman extends NPCScript with Story {

  // 0: bank cutscene, 1: bridge exit
  def area = arg[Int](0)

  override def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/chairman")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)

    if (area == 0) {
      npc.setDirectionFacing(E)
      // The quest is started at the end of bankCutscene, so this check makes the cutscene play
      // only once.
      if (chapter != 4 || getQuest("chase-chairman").isStarted)
        getScene.removeMob(npc.id)
    } else if (area == 1) {
      npc.setDirectionFacing(N)
      npc.setPosition(npc.getPosition.add(0.0, 1.0))
      // enterBridge sets this flag, so the bridge exit also plays once.
      if (chapter != 4 || questFlag("chairmanGoneEast"))
        getScene.removeMob(npc.id)
    }
  }

  override def behavior() {
    when {
      case NPCEvent.Initial() =>
        withPlayerFrozen {
          if (area == 0) bankCutscene
          else enterBridge
        }
    }
  }

  def enterBridge() = {
    withWorldFrozen {
      nextFrame
      nextFrame
      moveNPC(N, 1.0)
      getScene.removeMob(npc.id)
      setQuestFlag("chairmanGoneEast", true)
    }
  }

  def bankCutscene() = {
    getPlayerMob.setDirectionFacing(W)
    nextFrame
    nextFrame
    jumpAndWait
    val d = dialogue("/dialogue/chairman.json")
    d.emoteSayRef("shocked", "story/guildbank:chairmanEscape/chairman_wontCatch")
    // Triples the current speed before walkOff.
    npc.setBaseSpeed(npc.getSpeed * 3)
    walkOff()
    getQuest("chase-chairman").start
  }

}
