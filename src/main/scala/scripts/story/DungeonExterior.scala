/*
 * Decides, each time it runs at a dungeon's outside, which single story event to play from the
 * dungeon level, the inventory, the chapter and quest state. Scenes that play hide the screen,
 * freeze the player, clear enemies, wait, then run a phone call or monologue. Each scene starts or
 * completes a quest, and run checks that quest, so the scene does not repeat. Locked cases reset a
 * block at the entrance. Level 7 also runs a follow-up scene every time, guarded by quest flags.
 */
package scripts.story

import scala.util.continuations.cpsParam
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.frontend.view.Palettes
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.screeneffect.ForegroundEffect
import net.bytten.inceptus.scripting.AdvancedScript
import assets.Strings
import scripts.npcs.QuestNPCDialogue
import scripts.npcs.RandomTownNPC
import scripts.story.misc.NPCUtil
import scripts.story.misc.Story
import scripts.story.misc.Power

class DungeonExterior extends AdvancedScript[GameObject]
with Story with NPCUtil with QuestNPCDialogue with Power {
  
  /**
   * The dungeon level comes from script argument 0, read as an Int.
   */
  def level = arg[Int](0)
  
  def run():Unit@cpsParam[Unit,Unit] = {
    // Only the first matching branch runs, so order decides. A level-3 exterior in chapter 4
    // without POWER1 gets the call even if dungeon 3 was never visited, because that check comes
    // before the lock. A level-0 exterior holding the telephone whose find-librarian quest has
    // already started falls through to the lock check.
    if (level == 0 && getInventory.contains("TELEPHONE") &&
        !getQuest("find-librarian").isStarted()) {
      
      withSceneFaded {
        clearEnemies()
        waitUntilTop()
        sleep(500)
        
        level0Call()
      }
    }
    else if (level == 1 && getInventory.contains(getEquipmentKey(level)) &&
             !getQuest("rescue-prince").isStarted()) {
      
      withSceneFaded {
        clearEnemies()
        waitUntilTop()
        sleep(500)
        
        level1Call()
      }
    }
    else if (level == 3 && chapter == 4 && !getInventory.contains("POWER1")) {
      
      withSceneFaded {
        clearEnemies()
        waitUntilTop()
        sleep(500)
        
        level3Call()
      }
    }
    else if (level == 0 && !firstDungeonOpen) {
      lockEntrance()
    }
    else if (level == 3 && !hasVisitedDungeon(3)) {
      lockEntrance()
    }
    else if (level == 7 && getInventory.contains("ELEMENT7") &&
             !getQuest("dungeons-west").isComplete()) {
      
      withSceneFaded {
        clearEnemies()
        waitUntilTop()
        sleep(500)
        
        level7Monologue()
        level7Call()
        
        // Completing dungeons-west makes the level-7 branch false on later runs.
        getQuest("school").complete()
        getQuest("dungeons-west").complete()
        getQuest("stop-chairman").start()
      }
    }
    else cpsPass
    
    // This runs after the chain on every level-7 run, including straight after the level-7 scene.
    if (level == 7) {
      glitchCityIntro()
    }
  }
  
  // Runs code with the screen covered, then fades the cover out over 500 ms
  def withSceneFaded(code: =>Unit@cpsParam[Unit,Unit]):Unit@cpsParam[Unit,Unit]
    = withMusic("silence") {
      // The cover uses palette colour 0 at alpha 1, so it fully hides the scene while the code
      // runs under silence.
      val effect = new ForegroundEffect(getScene,
          Palettes.getDefaultPalette.getColor(0), 1)
      getScene.setScreenEffect(effect)
      withPlayerFrozen {
        code
      }
      withWorldFrozen {
        forMillisArg(500) { t =>
          // Alpha falls linearly with elapsed time: at t=250 it is 1-0.5=0.5. Math.max holds it at
          // 0 if t passes 500.
          effect.setAlpha(Math.max(0, 1 - (t / 500.0).toFloat))
        }
        // The effect is removed only after the fade, while the world is still frozen, so nothing
        // moves during the reveal.
        getScene.setScreenEffect(null)
      }
    }
  
  def level7Monologue():Unit@cpsParam[Unit,Unit] = withWorldFrozen {
    nextFrame()
    nextFrame()
    val lennaD = dialogue("/dialogue/lenna.json")
    
    lennaD.emoteSayRef("shocked", "story/dungeon7:monologue/lenna_notMonster")
    lennaD.emoteSayRef("sad", "story/dungeon7:monologue/lenna_notLikeThat")
    lennaD.emoteSayRef("guilty", "story/dungeon7:monologue/lenna_butIWas")
    lennaD.emoteSayRef("guilty", "story/dungeon7:monologue/lenna_hurtPeople")
    // The three extra lines play only when the player data counts at least one archangel murder.
    if (getPlayerData.getArchangelMurders > 0) {
      lennaD.emoteSayRef("sick", "story/dungeon7:monologue/lenna_sick")
      lennaD.emoteSayRef("sad", "story/dungeon7:monologue/lenna_pupa")
      lennaD.emoteSayRef("downcast", "story/dungeon7:monologue/lenna_noSaving")
    }
    else cpsPass
    lennaD.emoteSayRef("shocked", "story/dungeon7:monologue/lenna_coup")
    lennaD.emoteSayRef("downcast", "story/dungeon7:monologue/lenna_fixThis")
    sleep(1000)
  }
  
  def level7Call():Unit@cpsParam[Unit,Unit] = withWorldFrozen {
    val delvinD = dialogue("/dialogue/delvin.json")
    val lennaD = dialogue("/dialogue/lenna.json")
    val paigeD = dialogue("/dialogue/paige.json")
    // phoneCall takes a caller name and a dialogue reference; the block ends with true as the
    // value it hands back.
    phoneCall(Some("delvin", "/dialogue/delvin.json:/default")) {
      delvinD.emoteSayRef("elder", "story/dungeon7:call/delvin_doneWell")
      // Lenna's first reply depends on whether every dungeon's element has been obtained.
      if (elementsObtained == NumDungeons)
        lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_truth")
      else
        lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_memory")
      lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_delvin")
      
      delvinD.emoteSayRef("default", "story/dungeon7:call/delvin_iWontDeceive")
      lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_diedToGlitch")
      if (getPlayerData.getArchangelMurders > 0)
        lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_killStudents")
      else cpsPass
      lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_chairman")
      lennaD.emoteSayRef("sad", "story/dungeon7:call/lenna_heartlessError")
      lennaD.emoteSayRef("default", "story/dungeon7:call/lenna_putAStop")
      
      delvinD.emoteSayRef("default", "story/dungeon7:call/delvin_palace")
      lennaD.emoteSayRef("angry", "story/dungeon7:call/lenna_fixTheGlitch")
      true
    }
    // After the call ends, a pun-mode exchange plays only if a mob named paige is present.
    if (isPunMode && findMob("paige").isDefined) {
      paigeD.emoteSayRef("laughing", "story/dungeon7:call/paige_hungUp")
      lennaD.emoteSayRef("laughing", "story/dungeon7:call/lenna_dialBack")
    }
    else cpsPass
  }
  
  def glitchCityIntro():Unit@cpsParam[Unit,Unit] = withPlayerFrozen {
    val lennaD = dialogue("/dialogue/lenna.json")
    // The flag makes the approaching-NPC scene play only once.
    if (!questFlag("glitchCityIntroDone")) {
      clearEnemies()
      waitUntilTop()
      sleep(500)
      
      val npc = startNPC(classOf[RandomTownNPC], RandomTownNPC.BEHAVIOR_APPROACH,
        () => lennaD.emoteSayRef("shocked", "story/dungeon7:glitchCityIntro/0"))
      // Blocks frame by frame until the scene no longer holds the spawned NPC's mob.
      while (getScene.getMob(npc.id) != null) nextFrame()
      
      setQuestFlag("glitchCityIntroDone", true)
    }
    else cpsPass
    // This check is separate from the first, so both scenes can play in one visit once all
    // elements are held.
    if (elementsObtained == NumDungeons &&
      !questFlag("delvinBlameDone")) {
      
      clearEnemies()
      waitUntilTop()
      sleep(500)
      
      lennaD.emoteSayRef("sad", "story/dungeon7:glitchCityIntro/1")
      setQuestFlag("delvinBlameDone", true)
    }
    else cpsPass
  }
  
  def lockEntrance() {
    // Resets the block one step right and one step down from the floored attachment position to
    // value 155.
    getScene.getBlock(getAttachedToPosition().floor().add(1,1)).reset(155)
  }
  
  def level3Call():Unit@cpsParam[Unit,Unit] = withPlayerFrozen {
    val phoneD = dialogue("/dialogue/telephone.json")
    val princeD = dialogue("/dialogue/prince.json")
    nextFrame()
    
    // The POWER1 pickup is made and placed before the call, but it is granted only inside the
    // call, after the question.
    val power = powerPickup(ItemRegistry.generate("POWER1"))
    power.setPosition(new Vec2D(-3, -3))
    nextFrame()
    phoneCall(Some("prince", "/dialogue/prince.json:/default")) {
      princeD.sayRef("story/guildbank:princeCall/prince_scared")
      princeD.sayRef("story/guildbank:princeCall/prince_skeletons")
      
      princeD.sayRef("story/guildbank:princeCall/prince_lookAfter")
      phoneD.sayRef("story/guildbank:princeCall/phone_attachment")
      // Both answer options are the same, so the choice does not change what follows.
      ask(Strings.get("story/guildbank:princeCall/phone_attachment"),
          List("Yes", "Yes"))
      grantPower(power)
      nextFrame()
      
      princeD.sayRef("story/guildbank:princeCall/prince_rememberTheWay")
      true
    }
  }
  
  def level1Call():Unit@cpsParam[Unit,Unit] = withWorldFrozen {
    // A shadow Lenna is taken to be present when the scene has more than one player mob.
    val hasShadowLenna = getScene.getPlayerMobs.size() > 1
    val hasPaige = findMob("paige").isDefined
    
    val princeD = dialogue("/dialogue/prince.json")
    val lennaD = dialogue("/dialogue/lenna.json")
    val shadowD = dialogue("/dialogue/shadowlenna.json")
    val paigeD = dialogue("/dialogue/paige.json")
    
    nextFrame()
    nextFrame()
    phoneCall(Some("prince", "/dialogue/prince.json:/default")) {
      princeD.sayRef("story/dungeon1:phoneCalls/exterior/0")
      true
    }
    
    // Pun mode swaps Lenna's concerned line for extra lines from whichever companions are present.
    if (isPunMode) {
      lennaD.emoteSayRef("default", "story/dungeon1:phoneCalls/exterior/3")
      if (hasShadowLenna) {
        shadowD.emoteSayRef("evilgrin","story/dungeon1:phoneCalls/exterior/4")
      }
      else cpsPass
      if (hasPaige) {
        paigeD.emoteSayRef("laughing", "story/dungeon1:phoneCalls/exterior/5")
      }
      else cpsPass
    }
    else {
      lennaD.emoteSayRef("concerned", "story/dungeon1:phoneCalls/exterior/1")
      if (lanceNameClash) {
        lennaD.emoteSayRef("smiling", "story/dungeon1:phoneCalls/exterior/2")
      }
      else cpsPass
    }
    
    // Starting rescue-prince makes run skip this call on later visits, since run requires the
    // quest to be unstarted.
    getQuest("rescue-prince").start()
  }
  
  def level0Call():Unit@cpsParam[Unit,Unit] = withWorldFrozen {
    val chicken = findMob("chicken")
    if (chicken.isDefined) {
      // The chicken is moved one tile left of the player, so it sits next to them during the call.
      chicken.get.setPosition( getPlayerMob.getPosition add (-1,0) )
    }
    nextFrame()
    nextFrame()
    
    val elderD = dialogue("/dialogue/delvin.json","elder")
    val lennaD = dialogue("/dialogue/lenna.json")
    
    phoneCall(Some("delvin","/dialogue/delvin.json:/elder")) {
      elderD.sayRef("story/dungeon0:phoneCalls/exterior/0")
      lennaD.emoteSayRef("thinking", "story/dungeon0:phoneCalls/exterior/1")
      elderD.sayRef("story/dungeon0:phoneCalls/exterior/2")
      true
    }
    lennaD.emoteSayRef("thinking", "story/dungeon0:phoneCalls/exterior/3")
    if (chicken.isDefined && isPunMode) {
      sleep(1000)
      lennaD.emoteSayRef("smiling", "story/dungeon0:phoneCalls/exterior/4")
      playSound("chicken_call")
      // Three west-east turns of 200 ms each make roughly 1.2 seconds of head-turning after the
      // chicken sound.
      cpsIterable(0 until 3).cforeach { i =>
        sleep(200)
        chicken.get.setDirectionFacing(Direction.W)
        sleep(200)
        chicken.get.setDirectionFacing(Direction.E)
      }
      lennaD.emoteSayRef("laughing", "story/dungeon0:phoneCalls/exterior/5")
    }
    else cpsPass
    
    // Starting find-librarian stops the level-0 call from playing again.
    getQuest("find-librarian").start()
  }
}
