/*
 * Plays a bicycle handover scene at the library gates once the library is open and the book quest
 * has started; while the library is closed, it resets the attached gate block instead.
 */
package scripts.story

import net.bytten.gameutil.Direction._
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.{NPCScript, AdvancedScript}
import scripts.npcs.Librarian
import scripts.story.misc.Story

import net.bytten.inceptus.item.ItemRegistry.{generate => gen}

import scala.util.continuations._

class OutsideLibraryPaige extends NPCScript {
  def initNPC() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/librarian")
  }

  def behavior() {}
}

class LibraryGates extends AdvancedScript[Block]
with Story with Librarian {

  override def run(): Unit @cpsParam[Unit, Unit] = {
    if (libraryOpen) {
      // The inventory check means the scene plays only while the player has no BICYCLE, so it
      // stops replaying once the bicycle has been given.
      if (bookQuest.isStarted && !getInventory.contains("BICYCLE"))
        withPlayerFrozen { bicycleGetScene() }
    } else {
      getAttachedTo.reset(141)
    }
  }

  def bicycleGetScene(): Unit @cpsParam[Unit, Unit] = {
    clearEnemies()
    sleep(500)
    val paige = startNPC(classOf[OutsideLibraryPaige])
    // Paige appears on the gate block and steps south toward the player. After the dialogue she
    // walks back north and is removed from the scene.
    paige.setPosition(getAttachedToPosition)
    moveMob(paige, S, 0.125)
    sleep(500)
    getPlayerMob.setDirectionFacing(N)
    val paigeD = dialogue("/dialogue/paige.json")
    paigeD.sayRef("story/paige:bicycle/0")
    paigeD.emoteSayRef("smiling", "story/paige:bicycle/1")
    givePlayer(gen("BICYCLE"))
    moveMob(paige, N, 0.25)
    getScene.removeMob(paige)
  }
}
