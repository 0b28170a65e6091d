/*
 * Plays a one-time opening cutscene outside the school, guarded by the "doneIntro" quest flag,
 * which is set once the intro returns. The intro freezes the player and then the world, stages a
 * scene with the "introchicken" mob, plays dialogue, starts the "school" and "chicken" quests,
 * then lets the chicken go. If that mob is missing, the staged scene and quest starts are skipped,
 * but the flag is still set. Every step is CPS-suspendable, so sleeps and moves pause the script
 * rather than blocking.
 */
package scripts.story

import net.bytten.gameutil.Direction
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedScript

import scala.util.continuations._

class SchoolExterior extends AdvancedScript[GameObject] {
  
  def run(): Unit @cpsParam[Unit, Unit] = {
    // cpsPass gives the skip branch the same suspendable type as the else branch, which the CPS
    // if-expression requires.
    if (questFlag("doneIntro")) cpsPass
    else {
      doIntro()
      setQuestFlag("doneIntro", true)
    }
  }
  
  def doIntro(): Unit @cpsParam[Unit, Unit] = {
    withPlayerFrozen {
      getPlayerMob.setState(5)
      getPlayerMob.setAnimated(false)
      
      withWorldFrozen {
        clearRandomTownNPCs
        val chickenOpt = findMob("introchicken")
        if (chickenOpt.isDefined) {
          val chicken = chickenOpt.get.asInstanceOf[NPCMob]
          chicken.sendMessage("stop")
          
          nextFrame
          chicken.setPosition(getPlayerMob.getPosition.add(-1,0))
          chicken.setDirectionFacing(Direction.E)
          nextFrame
          sleep(1000)
          // Suspendable loops go through cpsIterable's cforeach
          cpsIterable(Direction.CARDINALS.toList).cforeach { d =>
            chicken.setDirectionFacing(d)
            sleep(500)
          }
          chicken.setDirectionFacing(Direction.E)
          
          // Range 0 until 2 gives two hops; each hop moves east then west by the same amount, so
          // the chicken ends where it started.
          cpsIterable(0 until 2).cforeach { i =>
            playSound("chicken_call")
            moveMob(chicken, Direction.E, 0.5)
            moveMob(chicken, Direction.W, 0.5)
          }
          sleep(500)
          
          getPlayerMob.setState(0)
          getPlayerMob.setAnimated(false)
          getPlayerMob.setDirectionFacing(Direction.S)
          sleep(500)
          
          val d = dialogue("/dialogue/lenna.json")
          d.emoteSayRef("concerned", "story/school:exterior/0")
          
          sleep(500)
          getPlayerMob.setDirectionFacing(Direction.N)
          movePlayer(Direction.N, 0.5)
          movePlayer(Direction.S, 0.5)
          sleep(500)
          
          d.emoteSayRef("shocked", "story/school:exterior/1")
          sleep(500)
          getPlayerMob.setDirectionFacing(Direction.W)
          sleep(500)
          playSound("chicken_call")
          
          getQuest("school").start
          getQuest("chicken").start
          
          chicken.sendMessage("go")
        } else cpsPass
      }
      
      // This pause runs after the world unfreezes and before the player does, whether or not the
      // chicken was found.
      sleep(1000)
    }
  }
  
}
