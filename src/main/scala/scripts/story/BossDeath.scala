/*
 * Reacts to a boss's death by first reading the attached boss's depth, compassion flag, tags and
 * position, moving the position to the scene centre if it lies on the edge. It then suspends until
 * the attached mob is gone and spawns a quest-scene pickup whose hook script gets level and onWin.
 * If the boss had tags, it may play post-battle dialogue from Paige and the shadow while the
 * player is frozen. run is CPS-transformed, so waitUntil, sleep and doSay suspend rather than
 * block.
 */
package scripts.story

import assets.Strings
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.{Mob, NPCMob, PickupMob}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.{AdvancedScript, ScriptHook}
import net.bytten.json.JSON

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam
import scripts.story.misc.Story

class BossDeath extends AdvancedScript[Mob] with Story {

  /**
   * Positional script argument 0; argument 1 (onWin) is only forwarded to the pickup hook.
   */
  def level: Int = arg[Integer](0)

  def onWin: String = arg[String](1)

  override def run(): Unit @cpsParam[Unit,Unit] = {
    println("Level " + level + " boss death")
    val z = getAttachedTo.getZ
    val compassioned = (getAttachedTo.isInstanceOf[NPCMob] &&
                        getAttachedTo.asInstanceOf[NPCMob].isCompassioned)
    val tags = getAttachedTo.getTags
    var position = getAttachedToPosition
    // Drop the reward in the middle of the scene if the boss died at the edge
    if (position.x < 1 || position.x > getScene.getWidth-2 ||
        position.y < 1 || position.y > getScene.getHeight-2)
      position = new Vec2D(getScene.getWidth/2, getScene.getHeight/2)
    // Everything about the boss is captured above because getAttachedTo is null once this wait
    // returns.
    waitUntil(getAttachedTo == null)
    var heartItem =
      // The first matching case wins: a ban gives HEART, compassion gives ELEMENT with level
      // floored at 0 (level -1 gives ELEMENT0), a negative level gives HEART_CONTAINER, and level
      // 3 gives HEART_CONTAINER3.
      if (heartContainersBanned) ItemRegistry.generate("HEART")
      else if (compassioned) ItemRegistry.generate("ELEMENT"+math.max(level,0))
      else if (level < 0) ItemRegistry.generate("HEART_CONTAINER")
      else ItemRegistry.generate("HEART_CONTAINER"+level)
    var pickup = new PickupMob(getScene.makeMobId(), heartItem)
    pickup.setPosition(position)
    pickup.setZ(z + 2)
    pickup.setOnAfterPickedUp(new ScriptHook(pickup,
                               "scripts.story.HeartContainerPickedUp",
                               level:java.lang.Integer, onWin))
    getScene(Persist.Kind.QUEST).addMob(pickup)

    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")
    val shadowD = dialogue("/dialogue/shadowlenna.json")

    val paige = findMob("paige")
    val shadow = findMob("shadow")

    if (tags.length > 0) {
      val bossId = tags(0)
      val firstKill = !compassioned && getPlayerData.getArchangelMurders == 1
      // A first kill (exactly one archangel murder, not compassioned) uses the shared "initial"
      // dialogue instead of the boss's own tag.
      val dialogueKey = if (firstKill) "initial" else bossId
      val dialogueConfig = Strings.optJSON(
        "story/bosses:postBattle/"+dialogueKey)

      // Dialogue plays only in pun mode or on a first kill, and only with config and at least one
      // speaker present.
      if ((isPunMode || firstKill) && dialogueConfig != null &&
          (paige.isDefined || shadow.isDefined))
        withPlayerFrozen {
          sleep(500)

          // Lenna's reply only follows Paige's lines; the else branches use cpsPass so both arms
          // have a CPS type.
          if (dialogueConfig.has("paige") && paige.isDefined) {
            doSay(paigeD, dialogueConfig.get("paige"))
            if (dialogueConfig.has("paige-lenna"))
              doSay(lennaD, dialogueConfig.get("paige-lenna"))
            else cpsPass
          } else cpsPass
          if (dialogueConfig.has("shadow") && shadow.isDefined)
            doSay(shadowD, dialogueConfig.get("shadow"))
        }
    }
  }

  // Each entry of json is an [emote, text] pair
  private def doSay(d: Dialogue, json: JSON): Unit @cpsParam[Unit,Unit] = {
    // cforeach keeps the loop in CPS, so each emoteSay finishes before the next line.
    cpsIterable(0 until json.size()).cforeach { i =>
      val line = json.get(i)
      d.emoteSay(line.getString(0), line.getString(1))
    }
  }

  def isHeartTrigger(): Boolean = level < 6 || !isStoryMode

  // Banned as soon as the engine config disables heart containers
  def heartContainersBanned(): Boolean = {
    for (pm <- getScene.getPlayerMobs) {
      if (!getWorld.getPlayer.getEngine.getConfig.isHeartContainersEnabled)
        return true
    }
    // Reached when there are no player mobs or heart containers are enabled.
    false
  }
}
