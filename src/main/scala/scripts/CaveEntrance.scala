/*
 * Spawns a one-time NPC at a cave entrance who explains caves, gives the player a random potion,
 * then leaves. run spawns it only when the cavesExplained flag is unset, no board id is configured
 * and findMob("spealman") finds nothing. It then places the NPC, adds it to the scene and clears
 * enemies. The NPC sets the flag partway through its dialogue, which blocks later spawns, and
 * leaves by the first ladder found or by walking off the bottom edge.
 */
package scripts {

  import java.util.Random
  import net.bytten.gameutil.{ Vec2D, RandUtil }
  import net.bytten.inceptus.item.TunicsAndPotions
  import net.bytten.inceptus.model.Scene
  import net.bytten.inceptus.scripting.{ AdvancedScript, NPCScript }
  import net.bytten.inceptus.view.Pindxed
  import scripts.story.misc.NPCUtil
  import util.continuations._

  class CaveEntrance extends AdvancedScript[Scene] with NPCUtil {
    def run(): Unit @cpsParam[Unit, Unit] = {
      if (!questFlag("cavesExplained") &&
          getEngine.getConfig.getBoardId == null &&
          findMob("spealman").isEmpty) {
        val r = getDeterministicRandom
        // r is the only extra argument passed, and rand reads it back as argument 0.
        val npc = createNPC(classOf[CaveEntrance.Spealman], r)
        npc.setPosition(chooseOutsideExitPos(getScene, r))
        getScene.addMob(npc)
        clearEnemies()
      }
    }
  }

  object CaveEntrance {
    class Spealman extends NPCScript {
      def initNPC() {
        sprite.setSheetName("npcs/random")
        sprite.setSheetRow(3)
        sprite.setColors(
          new Pindxed(0,819,69,1365)
        )

        npc.setBaseSpeed(0.125d)
        npc.setTags(Array("spealman"))
      }

      def rand = arg[Random](0)

      def behavior() {
        initially {
          sleep(500)
          val d = dialogue
          turnPlayerToFace(npc.getPosition)

          walkToWithin(getPlayerMob.getPosition, 1d)

          turnPlayerToFace(npc.getPosition)
          turnToFace(getPlayerMob.getPosition)

          d.sayRef("encounters/caves:spealman/0")
          d.sayRef("encounters/caves:spealman/1")

          // The flag is set before the potion is given.
          setQuestFlag("cavesExplained", true)

          d.sayRef("encounters/caves:spealman/2")

          val p = RandUtil.uniformChoice(rand,
            TunicsAndPotions.getAvailablePotions(getPlayerData))
          givePlayer(p.asPotionItem)

          d.sayRef("encounters/caves:spealman/3")

          if (!climbLadder()) {
            // This is the bottom-edge centre, e.g. a 20×15 scene gives (10, 15).
            val pos = new Vec2D(getScene.getWidth/2, getScene.getHeight)
            walkTo(pos)
            walkOff()
          }
        }
      }

      // First tile (column by column) whose block index is 111, the ladder
      def findLadder(): Option[(Int,Int)] = {
        // Scans column by column, so the leftmost ladder wins, and the topmost one within that
        // column.
        for (x <- 0 until getScene.getWidth)
          for (y <- 0 until getScene.getHeight)
            if (getScene.getBlock(x,y).getIndex == 111)
              return Some((x,y))
        None
      }

      def climbLadder(): Boolean @cpsParam[Unit, Unit] = {
        findLadder() match {
          case Some((x,y)) =>
            val pos = new Vec2D(x+0.5d, y+0.5d)
            walkTo(pos)
            // Covers any gap left after walkTo along the nearest cardinal direction before the NPC
            // is removed.
            val displ = pos.subtract(npc.getPosition)
            moveNPC(displ.nearestCardinalDirection, displ.magnitude)
            getScene.removeMob(npc.id)
            true
          case None =>
            false
        }
      }
    }
  }
}
