/*
 * Runs the scripted scenes for one NPC across a story sequence. Each placed instance reads a
 * location argument and compares it with a stage worked out from quest flags, and initNPC removes
 * the instance if the two differ, so only the instance for the current stage stays. behavior then
 * picks the script for that location: a rescue conversation, a walk-off through a door, a
 * cafeteria cutscene, or a study where standing on one tile offers a teleport. Each scene sets the
 * flag that moves the stage on, so the scenes must play in that order.
 */
package scripts.npcs

import assets.Strings
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.scripting.NPCEvent
import net.bytten.inceptus.scripting.NPCScript
import scripts.story.misc.Story
import net.bytten.inceptus.model.mob.PlayerMob
import scala.collection.JavaConversions._

class MaxwellNPC extends NPCScript with Maxwell with Story {

  /**
   * With no script arguments the location is "default". initNPC never removes such an instance,
   * and it only handles interaction through the fallback case.
   */
  def location = if (getArgs.length > 0) arg[String](0) else "default"

  /**
   * Floors each player's position and is true if any player is on tile (7, 6). For example, a
   * player at (7.9, 6.2) floors to (7, 6) and counts.
   */
  def isPlayerOnPlus(): Boolean = {
    var found = false
    getPlayerMobs foreach {
      (pm: PlayerMob) =>
        val pos = pm.getPosition.floor
        if (pos.x == 7 && pos.y == 6)
          found = true
    }
    found
  }
  
  /**
   * The flags are checked nested, so a later flag counts only once the earlier ones are set.
   * Saved=true, upstairs=true, fed=false gives "cafeteria". Fed=true with upstairs=false still
   * gives "bluedoor".
   */
  def maxwellCurrentLocation = {
    if (questFlag("maxwellSaved"))
      if (questFlag("maxwellUpstairs"))
        if (questFlag("maxwellFed"))
          "study"
        else
          "cafeteria"
      else
        "bluedoor"
    else
      "trapped"
  }

  override def initNPC() {
    npc.setDirectional(true)
    npc.setTags(java.util.Arrays.asList("maxwell"))
    
    sprite.setSheetName("npcs/maxwell")
    sprite.setAnimationSlowness(4)
    
    // On loads after the bluedoor scene has set maxwellUpstairs, the block one tile above the
    // attachment point (offset 0, -1) is reset with 0.
    if (location == "bluedoor" && questFlag("maxwellUpstairs")) {
      getScene.getBlock(getAttachedToPosition.floor.add(0,-1)).reset(0)
    }
    
    // A "cafeteria" instance is removed while the flags still give "bluedoor". Only the instance
    // for the current stage survives.
    if (location != "default" && location != maxwellCurrentLocation)
      getScene.removeMob(npc.id)
  }
  
  def behavior() = {
    
    val maxwellD = dialogue(portrait)
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")
    
    location match {
      // first meeting
      case "trapped" =>
        
        initially {
          turnToFace(getPlayerMob.getPosition)
          jumpAndWait
          jumpAndWait
          
          // Paige's remark plays only once, because the flag stops it on later visits.
          if (findMob("paige").isDefined &&
              !questFlag("paigeMaxwellTrappedDialogue")) {
            withWorldFrozen {
              paigeD.emoteSayRef("shocked", "story/laboratory:basement/paige_thatsMaxwell")
              setQuestFlag("paigeMaxwellTrappedDialogue", true)
            }
          }
        }

        passively { turnToFace(getPlayerMob.getPosition) }
        
        when { case NPCEvent.Interact() => withPlayerFrozen {
          
          maxwellD.emoteSayRef("concerned", "story/laboratory:rescueMaxwell/maxwell_trappedDownHere")
          maxwellD.emoteSayRef("smiling", "story/laboratory:rescueMaxwell/maxwell_thankYou")
          
          // The else branch gives the no-Paige case a no-op step instead of her line.
          if (findMob("paige").isDefined) {
            paigeD.emoteSayRef("smiling", "story/laboratory:rescueMaxwell/paige_gladYoureOk")
          } else cpsPass
          
          maxwellD.sayRef("story/laboratory:rescueMaxwell/maxwell_cafeteria")
          // Completing the quest and setting maxwellSaved move the stage to "bluedoor". On the
          // next load this instance is removed and the bluedoor instance stays.
          getQuest("save-maxwell").complete
          setQuestFlag("maxwellSaved", true)
          
          walkTo(new Vec2D(0,3.5))
          walkOff
          
        } }
        
      // intro
      case "bluedoor" =>
        
        initially {
          turnToFace(getPlayerMob.getPosition)
          sleep(500)
          npc.setDirectionFacing(Direction.N)
          sleep(500)
          npc.getActions.add(new Action("tool_white_key", Direction.N))
          // Setting this flag moves the stage to "cafeteria" before the NPC walks off.
          setQuestFlag("maxwellUpstairs", true)
          sleep(500)
          moveNPC(Direction.N, 2)
          walkOff
        }

      // discovery of the cafeteria  
      case "cafeteria" =>

        initially {

          val paige = findMob("paige")
          // Places the player three tiles west of the NPC, facing east, and Paige (if present) at
          // offset (0, -1) from the player. With the NPC facing west, everyone faces each other
          // when the frozen dialogue starts.
          getPlayerMob.setPosition(npc.getPosition.add(-3,0))
          getPlayerMob.setDirectionFacing(Direction.E)
          
          if (paige.isDefined) {
            paige.get.setPosition(getPlayerMob.getPosition.add(0,-1))
            paige.get.setDirectionFacing(Direction.E)
          }
          
          npc.setDirectionFacing(Direction.W)
          stopPlayerAnimation
          
          withWorldFrozen {
            
            val paige = findMob("paige")
            
            sleep(1000)
            
            maxwellD.emoteSayRef("smiling", "story/laboratory:cafeteria/maxwell_mmm")
            
            sleep(500)
            
            maxwellD.emoteSayRef("laughing", "story/laboratory:cafeteria/maxwell_welcome")
            // The basement line is spoken by Paige when she is in the scene, otherwise by Lenna.
            if (paige.isDefined) {
              paigeD.emoteSayRef("concerned", "story/laboratory:cafeteria/paige_basement")
            } else {
              lennaD.emoteSayRef("concerned", "story/laboratory:cafeteria/lenna_basement")
            }
            maxwellD.emoteSayRef("concerned", "story/laboratory:cafeteria/maxwell_labAssistant")
            
            sleep(500)
            
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_dangerousExperiments")
            if (paige.isDefined) {
              paigeD.sayRef("story/laboratory:cafeteria/paige_wroteToMe")
            } else cpsPass
            
            maxwellD.emoteSayRef("concerned", "story/laboratory:cafeteria/maxwell_triedToStop")
            maxwellD.emoteSayRef("smiling", "story/laboratory:cafeteria/maxwell_impressiveMachine")
            lennaD.sayRef("story/laboratory:cafeteria/lenna_yesBut")
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_whatDo")
            lennaD.sayRef("story/laboratory:cafeteria/lenna_dungeon")
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_thatOldThing")
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_quakemaker2000")
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_getYouIn")
            maxwellD.sayRef("story/laboratory:cafeteria/maxwell_followMe")
            
            sleep(500)
          }
          
          // Set after the cutscene, which moves the stage to "study".
          setQuestFlag("maxwellFed", true)
          
          walkTo(new Vec2D(20, 5.5))
          walkOff
        }
        
      // standing on the plus and confirming teleports the player to the roof entrance
      case "study" =>
        
        initially {
          // The intro runs only once, guarded by maxwellStudyIntro.
          if (!questFlag("maxwellStudyIntro")) {
            withPlayerFrozen {
              getPlayerMob.setDirectionFacing(Direction.E)
              movePlayer(Direction.E,2)
              maxwellD.sayRef("story/laboratory:study/maxwell_stand")
              setQuestFlag("maxwellStudyIntro", true)
            }
          }
        }
        
        passively {
          // The tile is checked twice around a 750 ms sleep, so the prompt appears only if the
          // player is still standing there afterwards.
          if (isPlayerOnPlus) {
            sleep(750)
            if (isPlayerOnPlus) {
              maxwellD.sayRef("story/laboratory:study/maxwell_start")
              
              if (confirm(Strings.get("story/laboratory:study/confirm_start"))) {
                
                // Teleports to the roof entrance. The final block runs with the world frozen, and
                // the Delvin line plays only the first time because of maxwellFiredDelvin.
                earthquakeTeleport(
                    "scene:*-dungeon7:roof-entrance",
                    null,
                    {
                      withWorldFrozen {
                        if (questFlag("maxwellFiredDelvin")) cpsPass
                        else {
                          maxwellD.sayRef("story/laboratory:study/maxwell_delvin")
                          setQuestFlag("maxwellFiredDelvin", true)
                        }
                      }
                    })
                
              } else {
                // wait for the player to step off the plus
                while (isPlayerOnPlus)
                  // Loops one frame at a time while the player stays on the tile after declining.
                  nextFrame
              }
            }
          }
        }
        
        when { case NPCEvent.Interact() =>
          interact
        }
      
      // "default" and any other unmatched location only respond to interaction.
      case _ => when { case NPCEvent.Interact() => interact }
      
    }
  }
}
