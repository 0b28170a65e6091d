package scripts.boss

import net.bytten.gameutil.Vec2D
import scala.collection.JavaConversions._
import net.bytten.inceptus.item._
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.gameutil.Direction
import scala.util.continuations._

class Chairman extends BossScript {

  def compassionCutscene(): Unit @suspendable = {
    fadeOutBlocking(1000)
    this.position = new Vec2D(10,4.5)
    updateParts()
    // Players go two rows above the scene's bottom edge, facing the chairman. With a height of 12,
    // a player at (10,10) sees the chairman at (10,4.5) straight along the y axis.
    for (pm <- getPlayerMobs) {
      pm.setPosition(new Vec2D(10,getScene.getHeight-2))
      pm.setDirectionFacing(this.position.subtract(
        pm.getPosition).nearestCardinalDirection)
    }
    // Fade in only after repositioning, so the jump to the new positions is not seen.
    fadeInBlocking(1000)
    val lenna = getPlayerMob(0)
    parts("body").state = "vulnerable"
    parts("cash").state = "hidden"
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_bankruptcy")
    chairmanD.emoteSayRef("archangel", "story/palace:chairmanCompassion/chairman_cantDoThat")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_youreAlsoBankrupt")
    lennaD.emoteSayRef("laughing", "story/palace:chairmanCompassion/lenna_morallyBankrupt")
    chairmanD.emoteSayRef("archangel", "story/palace:chairmanCompassion/chairman_creditRating")
    lennaD.emoteSayRef("smug", "story/palace:chairmanCompassion/lenna_notGoingToMatter")
    sleep(500)
    lenna.setDirectionFacing(Direction.S)
    lenna.setState(2)
    sleep(500)
    playSound("pickup_power")
    lenna.setHolding(ItemRegistry.generate("POWER3"))
    sleep(1000)
    // The power-up is only shown for a second and never kept.
    lenna.setHolding(null)
    // Turn back toward the chairman after facing south for the power-up.
    lenna.setDirectionFacing(this.position.subtract(
      lenna.getPosition).nearestCardinalDirection)
    lenna.setState(0)
    sleep(500)
    lennaD.emoteSayRef("smug", "story/palace:chairmanCompassion/lenna_insolvent")
    removePits = true
    parts("body").state = "reverseTransform"
    parts("body").mob.setDirectionFacing(Direction.S)
    sleep(1000)
    chairmanD.emoteSayRef("shocked", "story/palace:chairmanCompassion/chairman_speechless")
    lennaD.emoteSayRef("laughing", "story/palace:chairmanCompassion/lenna_bleedsCash")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_fineLine")
    lennaD.emoteSayRef("evilgrin", "story/palace:chairmanCompassion/lenna_bailYouOut")
    lennaD.emoteSayRef("default", "story/palace:chairmanCompassion/lenna_simplyCantPay")
    lennaD.emoteSayRef("thinking", "story/palace:chairmanCompassion/lenna_bleedMoney")
    chairmanD.emoteSayRef("crying", "story/palace:chairmanCompassion/chairman_nooooo")
    // Only the first branch yields a result (Some(true)); the other two always return None.
    select(
      // drop the power-up and flee west
      () => {
        val power2 = ItemRegistry.generate("POWER2")
        val pickup = new PickupMob(getScene.makeMobId, power2)
        pickup.setPosition(this.position)
        getScene(Kind.QUEST).addMob(pickup)
        val pickup_ = getScene.getMob(pickup.id)
        pickup_.setZ(npc.getZ + 0.5)

        npc.setDirectionFacing(Direction.W)
        moveNPC(Direction.W, this.position.x - 1)
        npc.setPhysicalness(NPCMob.Physicalness.ETHEREAL)
        npc.jump()
        moveNPC(Direction.W, 3)
        Some(true)
      },
      () => {
        updateParts()
        None
      },
      // drop money while the chairman is still in the room
      () => {
        sleep(500)
        // Money drops only while the chairman's x is above 0.
        if (this.position.x > 0) {
          val money = new PickupMob(getScene.makeMobId,
            ItemRegistry.generate("MONEY100"))
          money.setPosition(this.position)
          getScene(Kind.QUEST).addMob(money)
          val money_ = getScene.getMob(money.id)
          money_.setZ(npc.getZ + 0.5)
        }
        None
      }
    )
    // Keeps the method's last expression CPS-typed, as the @suspendable return type requires.
    cpsPass()
  }

}
