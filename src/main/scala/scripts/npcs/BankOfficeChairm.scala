/*
 * Runs a one-off scene with the chairman character. When the scene's initial event fires, the
 * player is frozen while the cutscene runs. The cutscene completes the rescue-prince quest, plays
 * dialogue, makes the player swing a sword, resets two blocks and plays a falling sound. It then
 * hands the player to ForceTeleportScript.
 */
package scripts.npcs

import net.bytten.gameutil.Direction
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.scripting._
import scripts.ForceTeleportScript
import scripts.story.misc.Story

import scala.collection.JavaConversions._
import scala.util.continuations._;

class BankOfficeChairm extends NPCScript with Story {
  override def initNPC(): Unit = {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/chairman")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)

    if (hasVisitedDungeon(3))
      getScene.removeMob(npc.id)
  }

  override def behavior(): Unit = {
    when {
      case _: NPCEvent.Initial =>
        withPlayerFrozen {
          cutscene()
        }
    }
  }

  def cutscene(): Unit @suspendable = {
    getScene.setMusic("silence")
    // Clears any actions already queued, so the sword action added later is the only one that
    // runs.
    getPlayerMob.getActions.clear()

    nextFrame
    nextFrame

    getQuest("rescue-prince").complete
    getPlayerMob.setDirectionFacing(Direction.N)
    movePlayer(Direction.N, 4)
    sleep(500)
    npc.setAnimateRegardless(true)

    val d = dialogue("/dialogue/chairman.json")
    getScene.setMusic("chairman_theme")
    d.sayRef("story/guildbank:office/chairman_intro")
    d.emoteSayRef("thinking", "story/guildbank:office/chairman_custSupport")
    d.emoteSayRef("winking", "story/guildbank:office/chairman_skeletonCrew")
    d.emoteSayRef("thinking", "story/guildbank:office/chairman_coincidence")
    d.emoteSayRef("smiling", "story/guildbank:office/chairman_prince")

    val steelSword = ItemRegistry.generate("STEEL_SWORD")
    // Uses the player's matching sword if the inventory has one; otherwise it falls back to a
    // newly generated steel sword, so there is always item config to read the primary action from.
    var sword = getInventory.getMatching(steelSword)
    if (sword == null)
      sword = steelSword
    val action = new Action(
      sword.getConfig.get("primaryAction").getString("id"), Direction.N)
    if (action.config.has("sound"))
      playSound(action.config.getString("sound"))
    getPlayerMob.getActions.add(action)

    sleep(500)
    for (x <- 9 to 10)
      getScene.getBlock(x, 6).reset(30)
    // Clears the swing right after blocks (9,6) and (10,6) are reset, so it does not carry on into
    // the fall.
    getPlayerMob.getActions.clear()
    getPlayerMob.setState(-3)
    playSound("falling")

    sleep(100)
    sprite.setSheetRow(1)

    sleep(500)
    // Resets every player mob, not just the current one, before the teleport starts.
    for (pm <- getPlayerMobs) {
      pm.setState(0)
      pm.setZ(11)
    }

    new ScriptHook(getPlayerMob, classOf[ForceTeleportScript],
      "scene:*-dungeon3:roof-entrance").startScript(getWorld, getScene, getPlayerMob)
  }
}
