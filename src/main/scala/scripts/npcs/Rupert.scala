/*
 * Scripts an NPC who, while idle, faces east and alternates a hammer swing with a rest. When the
 * player interacts, he stops swinging, turns to the player and, with the world frozen, speaks an
 * intro on first meeting or a shorter line afterwards, then opens the upgrade interface.
 */
package scripts.npcs

import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.gameutil.Direction
import net.bytten.json.JSON
import net.bytten.inceptus.view.ITweakable
import scala.util.continuations._
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import scripts.story.misc.{Story, Blacksmith}

class Rupert extends NPCScript with Blacksmith with Story {
  def actions = npc.getActions

  def swingHammer() {
    actions.clear()
    val hammer = ItemRegistry.generate("HAMMER")
    // The hammer's primary action is reused with damage forced to 0.0, so the swing only animates
    // and cannot hurt anything.
    actions.add(new Action("tool_hammer",
      hammer.getConfig.get("primaryAction")
        .put("damage", new JSON(0.0)),
      Direction.E))
    sprite.setSheetRow(1)
    sprite.setAnimationSlowness(2)
    sprite.setAnimationKind(ITweakable.AnimKind.FORWARDS)
  }
  def putAwayHammer() {
    actions.clear()
    sprite.setSheetRow(0)
    sprite.setAnimationKind(ITweakable.AnimKind.LOOP)
    sprite.setAnimationSlowness(5)
  }

  def behavior() {
    passively {
      npc.setDirectionFacing(Direction.E)
      swingHammer()
      sleep(400)
      putAwayHammer()
      sleep(1000)
    }

    when {
      case _: NPCEvent.Interact =>
        // Clears any hammer action left by the idle loop before talking.
        putAwayHammer()

        turnToFace(getPlayerMob(true).getPosition)
        withWorldFrozen {
          val d = dialogue(portrait)
          if (questFlag("met_rupert")) d.sayRef("story/rupert:openInterface")
          else {
            d.sayRef("story/rupert:intro")
            // Set only after the intro line, so every later interaction skips it.
            setQuestFlag("met_rupert", true)
          }
          openUpgradeInterface()
        }
    }
  }

  def initNPC() {
    initAppearance()
    npc.setDirectionFacing(Direction.E)
  }
}
