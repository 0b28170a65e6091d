/*
 * Scripts an ethereal boss that wakes with a fuse animation, then sweeps vertically across the
 * scene in a sine weave, reversing and jumping to the player's column between passes. On death it
 * reverses the fuse animation, spawns a bat and a slime and removes itself from the quest scene.
 */
package scripts.boss

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.NPCEvent.Death
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.gameutil.Rect2D
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.model.mob.BatMob
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.model.mob.SlimeMob
import net.bytten.inceptus.view.ITweakable.AnimKind
import net.bytten.gameutil.Direction
import scala.util.continuations._

class MinibossButterslime extends NPCScript {
  def initNPC() {
    npc.setMusic("boss")
    npc.setHearts(8)
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setHasSoul(true)
    npc.setPhysicalness(NPCMob.Physicalness.ETHEREAL)
    npc.setAnimateRegardless(true)
    npc.setBaseSpeed(0.4375)
    npc.setKnockbackable(false)
    npc.setBounds(new Rect2D(-0.5,0,1.0,0.875))
    npc.getActions.clear()
    npc.getActions.add(new Action("touch", npc.getBounds))
    npc.setRenderOrder(1)

    sprite.setSheetName("boss/butterslime/butterslime")
    sprite.setSheetRow(0)
  }

  private def dir = npc.getDirectionFacing
  private def y = npc.getY

  def behavior() {
    initially {
      // Hurt messages are on only while the wake-up animation plays and are switched off before
      // the sweeps.
      npc.setSendHurtMessages(true)
      sleep(500)
      playSound("fuse")
      sprite.setSheetRow(1)
      sprite.setAnimationKind(AnimKind.FORWARDS)
      waitForAnimation(sprite)
      sprite.setSheetRow(2)
      sprite.setAnimationKind(AnimKind.LOOP)
      npc.setDirectionFacing(Direction.N)
      npc.setSendHurtMessages(false)
    }

    passively {
      playSound("whoosh")
      val centerX = npc.getX
      // The random phase shifts where each pass starts in the weave; x swings at most 0.5 either
      // side of centerX.
      val phase = Math.random()*Math.PI*2
      // weave across the scene until past the edge in the facing direction
      while (y > -3 && dir.y < 0 ||
          y < getScene.getHeight+3 && dir.y > 0) {
        // Facing north the loop ends once y reaches -3, facing south once y reaches scene height +
        // 3.
        stepNPC(dir)
        npc.setX(centerX + 0.5 * Math.sin(y + phase))
        nextFrame()
      }
      sleep(750)
      npc.setDirectionFacing(npc.getDirectionFacing.opposite)
      // Row 2 is used for north and row 3 for south.
      sprite.setSheetRow(if (npc.getDirectionFacing == Direction.N) 2 else 3)
      if (getPlayerMob != null)
        // Without a player mob the pass reuses the old x.
        npc.setX(getPlayerMob.getX)
    }

    when { case _: Death =>
      npc.setState(0)
      npc.setSendHurtMessages(true)
      playSound("fuse")
      sprite.setSheetRow(1)
      sprite.setAnimationKind(AnimKind.REVERSE)
      waitForAnimation(sprite)

      val bat = new BatMob(getScene.makeMobId)
      // The bat and slime sit 0.5 to either side of the NPC, 0.25 along y, and take its music.
      bat.setPosition(npc.getPosition.add(-0.5,0.25))
      bat.setMusic(npc.getMusic)
      getScene.addMob(bat)

      val slime = new SlimeMob(getScene.makeMobId)
      slime.setPosition(npc.getPosition.add(0.5,0.25))
      slime.setMusic(npc.getMusic)
      getScene.addMob(slime)

      getScene(Persist.Kind.QUEST).removeMob(npc.id)
    }
  }
}
