/*
 * Plays a scripted scene between two mobs: an exchange of dialogue lines, one mob's sprite
 * switching animation rows, the other mob backing away, a burst that starts a second script, then
 * more dialogue and a step forward. The @cpsParam return type lets helper calls such as sleep and
 * sayRef pause and resume the sequence, so the steps run in the order written.
 */
package scripts.story

import scala.util.continuations._

import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.view.ITweakable.AnimKind

import scripts.story.misc.MemoryScript

class Memory4 extends MemoryScript(4) {

  /**
   * Each sayRef or emoteSayRef passes a key into a dialogue file; emoteSayRef also names an emote
   * shown with the line.
   */
  override def runMemory(): Unit @cpsParam[Unit, Unit] = {
    val aalennaD = dialogue("/dialogue/archangellenna.json", "cloaked")
    val chairmanD = dialogue("/dialogue/chairman.json")

    // Option.get throws if either mob is missing from the scene.
    val aalenna = findMob("aalenna").get.asInstanceOf[NPCMob]
    val chairman = findMob("chairman").get

    // Waits one second before the first line.
    sleep(1000)
    aalennaD.sayRef("story/memory4:aalenna_shallIAssume")
    chairmanD.emoteSayRef("crying", "story/memory4:chairman_yes")
    chairmanD.emoteSayRef("crying", "story/memory4:chairman_angelInvestor")
    aalennaD.sayRef("story/memory4:aalenna_goodImImpressed")
    chairmanD.emoteSayRef("crying", "story/memory4:chairman_revenueStream")

    aalennaD.sayRef("story/memory4:aalenna_correct")
    aalennaD.sayRef("story/memory4:aalenna_solelyPossess")
    aalennaD.sayRef("story/memory4:aalenna_iHaveHarnessed")

    sleep(500)
    // Row 11 plays forwards just before the chairman retreats.
    val aalSprite = aalenna.getSpriter
    aalSprite.setSheetRow(11)
    aalSprite.setAnimationKind(AnimKind.FORWARDS)
    sleep(300)

    forMillis(100) {
      // Stepping south while facing north makes the chairman back away rather than turn around.
      stepMobBy(chairman, Direction.S.toVec2D.multiply(chairman.getSpeed))
      chairman.setDirectionFacing(Direction.N)
      // Ends the block with a CPS-typed value, as the continuations plugin needs inside the
      // suspendable body.
      cpsPass
    }
    sleep(200)

    // MoneySpawner attaches to this burst and adds another (0.5, 0), so coins appear at Aalenna's
    // position plus (1.0, 0).
    val blood = burst(aalenna.getPosition add (0.5, 0))
    // Runs MoneySpawner on the burst, using this scene's world, scene and activator.
    new ScriptHook(blood, classOf[MoneySpawner])
      .startScript(getWorld, getScene, getActivator)
    sleep(400)

    // Row 12 then loops while the conversation continues.
    aalSprite.setSheetRow(12)
    aalSprite.setAnimationKind(AnimKind.LOOP)
    sleep(500)

    chairmanD.emoteSayRef("hearts", "story/memory4:chairman_excl")
    aalennaD.sayRef("story/memory4:aalenna_advancePayment")
    // Two tiles north brings the chairman back toward Aalenna after his retreat.
    moveMob(chairman, Direction.N, 2)

    chairmanD.emoteSayRef("praying", "story/memory4:chairman_oBounteousOne")

    aalennaD.sayRef("story/memory4:aalenna_princesDebts")
    aalennaD.sayRef("story/memory4:aalenna_marchOnThePalace")
    aalennaD.sayRef("story/memory4:aalenna_rightfulPlace")
  }

}
