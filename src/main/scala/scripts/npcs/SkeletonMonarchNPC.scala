/*
 * Sets up a still skeleton-monarch NPC whose facing comes from its first script argument, and
 * answers every interaction with one fixed dialogue line.
 */
package scripts.npcs

import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.NPCEvent.Interact
import net.bytten.inceptus.scripting.NPCScript
import scripts.story.misc.Story

class SkeletonMonarchNPC extends NPCScript with Story {

    def sibling = arg[String](0)

    override def initNPC() {
        sprite.setSheetName("skeleton-monarch")
        sprite.setSheetRow(0)
        npc.setAnimated(false)

        // Only the argument "edgar" faces east; any other value faces west.
        sibling match {
            case "edgar" => npc.setDirectionFacing(Direction.E)
            case _ => npc.setDirectionFacing(Direction.W)
        }

        // While skeletonMonarchsDefeated is false, the NPC is taken out of the scene as soon as it
        // starts up.
        if (!skeletonMonarchsDefeated)
            getScene.removeMob(npc.id)
    }

    override def behavior() {
        when {
            case Interact(_, _) =>
                dialogue.sayRef("story/palace:monarchs/crypt")
        }
    }

}
