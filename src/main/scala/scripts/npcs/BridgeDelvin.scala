package scripts.npcs

import net.bytten.gameutil.{Vec2D, Direction}
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.scripting.NPCScript
import scala.util.continuations.cpsParam
import scripts.story.misc.Story

class BridgeDelvin extends NPCScript with Story {
  def initNPC(): Unit = {
    npc.setDirectional(true)
    npc.setDirectionFacing(Direction.E)
    sprite.setSheetName("npcs/humandelvin")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)

    npc.setDirectionFacing(Direction.E)

    // Only a count of exactly 8 removes the NPC; any other count, higher included, leaves it in
    // the scene.
    if (getPlayerData.getDungeonsMapped == 8) {
      getScene.removeMob(npc.id)
    }
  }

  def behavior() {
    initially {
      withPlayerFrozen(cutscene())
    }
  }

  /** Delvin's scene on the bridge: the player is walked up to him, he speaks and leaves east. */
  def cutscene(): Unit @cpsParam[Unit, Unit] = {
    nextFrame
    nextFrame
    walkPlayerTo(npc.getPosition.add(-2.0, 0.0))
    getPlayerMob.setDirectionFacing(Direction.E)
    npc.setDirectionFacing(Direction.W)
    dialogue("/dialogue/delvin.json").sayRef("story/bridge:delvin")
    npc.setDirectionFacing(Direction.E)
    moveNPC(Direction.E, getScene.getWidth + 1 - npc.getPosition.x)
    getScene.removeMob(npc.id)
  }

  /** Walks pm to pos frame by frame, a step of its speed each frame. */
  def walkPlayerMobTo(pos: Vec2D, pm: PlayerMob): Unit @cpsParam[Unit, Unit] = walkMob(pm, () => pos)

  /**
   * The cpsParam type means this can only be called from CPS-transformed code.
   */
  def walkPlayerTo(pos: Vec2D): Unit @cpsParam[Unit, Unit] = {
    val pm: PlayerMob = getPlayerMob
    pm.setAnimated(true)
    walkPlayerMobTo(pos, pm)
    pm.setPosition(pos)
    pm.setAnimated(false)
  }
}
