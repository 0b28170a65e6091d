/*
 * Spawns an ethereal television mob that moves at (0, 1) per physics update. It carries a touch
 * action and plays a fireball sound on start. Every tick it removes itself once it is more than 2
 * units outside the scene.
 */
package scripts.boss

import net.bytten.gameutil.{Direction, Rect2D, Vec2D}
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.json.JSON

class CatsielTV extends NPCScript {
    def initNPC() {
        sprite.setSheetName("boss/catsiel/television")
        npc.setPhysicalness(Physicalness.ETHEREAL)
        npc.setPhysics(npc.getPhysics.setVelocity(new Vec2D(0.0, 1.0)))
        // The rectangle spans -1.25 to 1.25 on both axes, so the touch area is a 2.5-unit square
        // centred on the mob.
        npc.getActions.add(new Action(
            "touch",
            JSON.`object`(),
            Direction.S,
            new Rect2D(-1.25, -1.25, 2.5, 2.5)
        ))
    }

    def behavior(): Unit = {
        initially {
            playSound("fireball")
        }
        passively {
            // The 2-unit margin lets the sprite fully leave view before removal.
            if (npc.getX < -2 || npc.getY < -2 || npc.getX > getScene.getWidth + 2 ||
              npc.getY > getScene.getHeight + 2) {
                getScene.removeMob(npc.id)
            }
        }
    }
}
