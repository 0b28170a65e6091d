/*
 * Plays the third memory as a cutscene. Two dialogue speakers trade lines between pauses, then the
 * boss mob and each claw mob play one-shot sprite rows that hand off to looping rows when they
 * finish.
 */
package scripts.story

import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.view.ITweakable.AnimKind
import scripts.story.misc.MemoryScript
import scala.util.continuations._

class Memory3 extends MemoryScript(3) {
  /**
   * The cpsParam annotation compiles the body with delimited continuations, so calls such as sleep
   * can suspend the rest of the script.
   */
  def runMemory(): Unit @cpsParam[Unit, Unit] = {
    val aalennaD = dialogue("/dialogue/archangellenna.json", "cloaked")
    val crabaddonD = dialogue("/dialogue/boss-crabaddon.json")

    // Option.get throws if no mob has this name, so the scene must contain it; an empty claw list
    // just leaves the boss animating alone.
    val crabaddon = findMob("crabaddon").get.asInstanceOf[NPCMob]
    val claws = findMobs("crabaddonClaw").map {_.asInstanceOf[NPCMob]}

    sleep (1000)

    aalennaD.sayRef("story/memory3:aalenna_seeWhatLearned")
    crabaddonD.sayRef("story/memory3:crabaddon_weakSpots")
    aalennaD.sayRef("story/memory3:aalenna_good")
    sleep (500)
    crabaddonD.sayRef("story/memory3:crabaddon_innaFight1")
    sleep (1000)
    aalennaD.sayRef("story/memory3:aalenna_notDo")
    crabaddonD.sayRef("story/memory3:crabaddon_innaFight2")

    sleep (500)
    crabaddonD.sayRef("story/memory3:crabaddon_openClawsMouth")

    crabaddon.getSpriter.setSheetRow(1)
    crabaddon.getSpriter.setAnimationKind(AnimKind.FORWARDS)
    // Once the one-shot row 1 finishes, the boss switches to row 2 and loops it.
    onAnimationFinish(crabaddon.getSpriter) {() =>
      crabaddon.getSpriter.setSheetRow(2)
      crabaddon.getSpriter.setAnimationKind(AnimKind.LOOP)
    }
    for (claw <- claws) {
      claw.getSpriter.setSheetRow(1)
      claw.getSpriter.setAnimationKind(AnimKind.FORWARDS)
      onAnimationFinish(claw.getSpriter) {() =>
        claw.getSpriter.setSheetRow(2)
        claw.getSpriter.setAnimationKind(AnimKind.LOOP)
      }
    }

    crabaddonD.sayRef("story/memory3:crabaddon_tasty")
    crabaddon.getSpriter.setSheetRow(3)
    crabaddon.getSpriter.setAnimationKind(AnimKind.FORWARDS)
    onAnimationFinish(crabaddon.getSpriter) {() =>
      crabaddon.getSpriter.setSheetRow(0)
      crabaddon.getSpriter.setAnimationKind(AnimKind.LOOP)
    }
    for (claw <- claws) {
      claw.getSpriter.setSheetRow(4)
      claw.getSpriter.setAnimationKind(AnimKind.FORWARDS)
      // Each claw registers its own callback, so the clink plays once per claw when its row 4
      // ends.
      onAnimationFinish(claw.getSpriter) {() =>
        claw.getSpriter.setSheetRow(0)
        claw.getSpriter.setAnimationKind(AnimKind.LOOP)
        playSound("liftable_clink")
      }
    }
    sleep (1000)

    aalennaD.sayRef("story/memory3:aalenna_sigh")
  }
}
