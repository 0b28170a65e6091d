/*
 * Drops loot from a dead NPC and plays dialogue when the player interacts with it. A passive check
 * waits until the scene has no evil mobs, then drops a power pickup and a telephone once, guarded
 * by a quest flag. The telephone pickup is built by makeDrop.
 */
package scripts.npcs

import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.{ScriptHook, NPCEvent, NPCScript}
import scripts.story.misc.{Story, Power}
import scripts.story.PhonePickedUp

import scala.collection.JavaConversions._
import scala.util.continuations._
import net.bytten.gameutil.Vec2D

class DeadLance extends NPCScript with Power with Story {

  override def initNPC() {
    npc.setDirectional(true)
    npc.setRenderOrder(-1)
    npc.setTags(List("deadlance"))
    npc.setBlocking(false)
    sprite.setSheetName("npcs/lance")
    sprite.setSheetRow(3)
    sprite.setAnimationSlowness(3)
  }

  /**
   * True only when no mob in the scene is aligned EVIL.
   */
  def scenePeaceful =
    getScene.getAlignedMobs(Alignment.EVIL).size() == 0

  override def behavior() {
    // Local flag that makes the passive body act once per behavior run; the quest flag stops
    // repeats across runs.
    var doneBehavior = false
    passively {
      if (scenePeaceful && !doneBehavior) {
        if (!questFlag("lanceItemsDropped")) {

          withPlayerFrozen {

            val item = ItemRegistry.generate("POWER0")
            val power = new PickupMob(getScene.makeMobId(), item)
            power.setPosition(npc.getPosition)
            power.setIgnoreEvilMobs(true)
            power.setFallFromSky(false)
            powerExit(power)

            grantPower(power)

            val phone = makeDrop("TELEPHONE", npc.getPosition)
            phone.setOnAfterPickedUp(
              new ScriptHook(phone, classOf[PhonePickedUp]))
            // The phone goes into the scene fetched with the QUEST persist kind, not the default
            // scene.
            getScene(Persist.Kind.QUEST).addMob(phone)

            setQuestFlag("lanceItemsDropped", true)
          }
        } else cpsPass

        doneBehavior = true
      } else cpsPass
    }
    when { case _: NPCEvent.Interact => withPlayerFrozen {
      val lennaD = dialogue("/dialogue/lenna.json")
      lennaD.sayRef("story/dungeon0:deadLance/lenna0")
      val chicken = findMob("chicken")
      // The chicken calls and jumps run only in pun mode and when a chicken mob is found.
      if (isPunMode && chicken.isDefined) {
        playSound("chicken_call")
        jumpAndWait(chicken.get)
        playSound("chicken_call")
        jumpAndWait(chicken.get)
        lennaD.emoteSayRef("sad", "story/dungeon0:deadLance/lenna1")
      }
    }}
  }

  def makeDrop(itemId: String, pos: Vec2D) = {
    val item = ItemRegistry.generate(itemId)
    val pickup = new PickupMob(getScene.makeMobId(), item)
    pickup.setPosition(pos)
    pickup.setIgnoreEvilMobs(true)
    pickup.setFallFromSky(false)
    // Unlike the power pickup, drops made here start with a small upward z velocity of 0.1875.
    pickup.setZVelocity(0.1875)
    pickup
  }

}
