/*
 * Runs a boss-fight finale: a looping script traps the player in a void scene whose exits all lead
 * back to itself, and restarts the attempt whenever the game-over callback sets playerDied. Each
 * attempt registers FinalVoid as the scene's load hook, and FinalVoid starts the fridge NPC. The
 * fridge releases eight orbiting token NPCs. Interacting with it records the ending, pulls the
 * tokens in, sprays pizza projectiles and hands off to GlitchFixed. GlitchFixed swaps glitch tiles
 * on the overworld, builds the tower map and teleports the player to the win location.
 */
package scripts.boss
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.frontend.view.Palettes
import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.BlockAppearance
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.PetMob
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.model.screeneffect.ForegroundEffect
import net.bytten.inceptus.model.screeneffect.TileGapsEffect
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.NPCEvent.Interact
import net.bytten.inceptus.scripting.NPCEvent.Message
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.ScriptHook
import scala.collection.JavaConversions._
import scripts.story.PortalVoid
import scala.util.continuations._

class FridgeBattlePart5 extends AdvancedScript[GameObject] with FridgeBattle {
  /**
   * Only state shared between the game-over callback and the run loop: the callback sets it, each
   * attempt clears it, and the first select branch polls it.
   */
  var playerDied = false
  
  def run() = {
    setup()
    // Keep warping back into the void until the player wins
    while (true) {
      // The warp passes initVoid to configure the scene it reaches before the load hook is
      // attached.
      dungeon9Warp("8fridge_spawn2", initVoid)
      getScene setOnSceneLoad new ScriptHook(getScene,
          classOf[FridgeBattlePart5.FinalVoid])
      // Cleared after the warp, so a death from the previous attempt cannot end this one at once.
      playerDied = false
      // The first branch yields Some(()) only after a death, and clears the void first; the second
      // runs stage2 and yields None.
      select(
        { () => {
          if (playerDied) {
            clearVoid()
            Some(())
          } else None
        }}, { () => {
          stage2()
          None
        }}
      )
    }
  }
  
  def setup() {
    getWorld.setSaveEnabled(false)
    getLocalPlayer.setWarpEnabled(false)
    getLocalPlayer.setPetsEnabled(false)
    getLocalPlayer.setInfiniteConsumables(true)
    getPlayerData.setForceGlitch(false)
    // Game over loops instead of ending, and the callback only flips the flag; the run loop does
    // the actual reset.
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable() {
      def run() { playerDied = true }
    })
    getScene.getPlayerMobs foreach { pm =>
      pm.setSpritesheetName(null)
      // Each player mob is centred, e.g. a 20x15 scene puts it at (10.0, 7.5); the 2.0 divisor
      // keeps halves fractional.
      pm.setPosition(new Vec2D(getScene.getWidth/2.0, getScene.getHeight/2.0))
      pm.setState(0)
    }
  }
  
  def initVoid(scene: Scene) {
    scene setMusic "silence"
    scene.getTags.add("void")
    // Every exit leads back into the same scene
    Direction.CARDINALS foreach { d => scene.setSceneLink(d, scene.id, true) }
    scene.setOverridingGlitchMusic(true)
  }
  
  def clearVoid() {
    // Every mob except player mobs is removed, which takes out the fridge, the tokens and any
    // pizza left from the failed attempt.
    getScene.getMobs foreach { m =>
      if (!m.isInstanceOf[PlayerMob]) getScene removeMob m
    }
    // run attaches the hook again on its next pass.
    getScene setOnSceneLoad null
    getScene setScreenEffect null
    getPlayerData.setForceGlitch(false)
  }
  
  /**
   * Returns at once, giving the second select branch a CPS-typed body.
   */
  def stage2(): Unit @cps[Unit] = shiftUnit{}
}

object FridgeBattlePart5 {
  class Pizza extends NPCScript {
    def dir = arg[Vec2D](0)
    val speed = 1.0 * 0.25
    
    override def initNPC() {
      npc.setHasSoul(false)
      npc.setRenderOrder(1)
      npc.setBlocking(false)
      npc.setScript(null)
      npc.setTags(Array("pizza"))
      // Movement comes only from this constant velocity, since behavior is empty; e.g. dir (0,1)
      // gives velocity (0, 0.25).
      npc.setPhysics(new PhysicsComponent() setVelocity dir.multiply(speed))
      sprite.setSheetName("items/items")
      sprite.setSheetRow(42)
    }
    
    override def behavior() {}
  }
  
  class Token extends NPCScript {
    def host = arg[NPCMob](0)
    def item = arg[GameItem](1)
    def index = arg[Int](2)
    
    var targetR = 2.5
    val rLerp = 0.25
    /**
     * Step of π/16 per passive tick, so a token moves toward its slot at most a sixteenth of a
     * turn at a time.
     */
    val aVel = 2*math.Pi/32
    val xAxis = new Vec2D(1,0)
    /**
     * r and a are the token's polar offset from the host; in targetA, index 2 with the time term
     * at 0 gives 2π − π/2 = 3π/2, and indices 0 to 7 sit π/4 apart.
     */
    var r, a = 0.0
    // Tokens are spaced evenly around the host and slowly rotate over time
    def targetA = 2*math.Pi - index*math.Pi*2/8.0 +
      (now/5000.0)%(2*math.Pi)
    
    override def initNPC() {
      npc.setHasSoul(false)
      npc.setRenderOrder(1)
      npc.setBlocking(false)
      npc.setScript(null)
      npc.setAnimateRegardless(true)
      npc.setTags(Array("token"))
      sprite.copyFrom(item.getSprite)
    }
    
    override def behavior() {
      initially {
        // The token starts at the player, and its polar offset is measured from there, so it
        // travels from the player into its orbit.
        npc.setPosition(getPlayerMob.getPosition)
        val disp = npc.getPosition subtract host.getPosition
        r = disp.magnitude
        a = xAxis angleTo disp
        shiftUnit{}
      }
      passively {
        // The angle only grows; when a step would overshoot, or the modulo has wrapped targetA
        // below a, it snaps straight to targetA.
        if (a + aVel < targetA) {
          a += aVel
        } else {
          a = targetA
        }
        // Closes 25% of the gap per tick, e.g. 4.5 → 4.0 → 3.625, and snaps once within 0.0625.
        if (math.abs(r - targetR) > 0.0625) {
          r += (targetR - r)*rLerp
        } else {
          r = targetR
        }
        val disp = (xAxis rotate a) multiply r
        npc.setPosition(host.getPosition add disp)
        shiftUnit{}
      }
      when { case Message("enter", _, _) => {
        // Spiral into the host, then disappear
        while (r >= 0.0625) {
          // Starting from r = 2.5, shrinking by 0.8 per frame drops below 0.0625 after 17 frames,
          // with the angle turning π/8 each frame.
          a += math.Pi/8
          r *= 0.8
          val disp = (xAxis rotate a) multiply r
          npc.setPosition(host.getPosition add disp)
          nextFrame()
        }
        // FinalFridge watches for this removal through findMob("token").
        getScene removeMob npc
      }}
    }
  }
  
  class FinalVoid extends PortalVoid {
    override def run() = {
      getScene setScreenEffect null
      startNPC(classOf[FinalFridge])
      // Clearing the hook stops a later load of this scene from starting a second fridge.
      getScene setOnSceneLoad null
      getScene setMusic "heartfelt"
      withPlayerFrozen {
        sleep(1000)
        dialogue("/dialogue/lenna.json").emoteSayRef("default", "story/fridge:pizza")
      }
    }
  }
  
  class FinalFridge extends NPCScript {
    /**
     * Eight items, matching the 2π/8 spacing in Token.targetA; the list is built when first read.
     */
    lazy val tokens = List("IOU", "TROPHY", "PATENT", "ERROR_LOG", 
        "CRIME_FILE", "BINOCULARS", "I_CHING", "LIBRARIAN").
        map(name => ItemRegistry.generate(name))
    
    override def initNPC() {
      npc.setTags(Array("fridge"))
      npc.setHasSoul(false)
      npc.setPosition(new Vec2D(getScene.getWidth/2, 2+1.5))
      npc.setScript(null)
      sprite.setSheetName("npcs/fridge")
    }
    
    override def behavior() {
      initially {
        nextFrame()
        nextFrame()
        playSound("power_voop")
        // Tokens appear 100 ms apart; each gets the fridge as host, its item for the sprite and
        // its index for its orbit slot.
        cpsIterable(tokens.zipWithIndex) cforeach { case (token, i) =>
          startNPC(classOf[Token], npc, token, i)
          sleep(100)
        }
      }
      when { case Interact(_,_) => {
        // The timer pause and the Perfect ending are written as soon as the player interacts,
        // before the animation plays.
        getEngine.getPlayTimer.pause()
        val meta = getWorld.getSaveFile.getMeta
        meta.ending = "Perfect"
        getWorld.getSaveFile.setMeta(meta)
        withPlayerFrozen {
          sprite.setSheetRow(1)
          playSound("dooropen")
          sleep(200)
          playSound("power_voop2")
          findMobs("token") foreach { m =>
              m.asInstanceOf[NPCMob].sendMessage("enter")
          }
          // Wait until every token has been absorbed
          while (findMob("token").isDefined) {
            nextFrame()
          }
          playSound("power_voop3")
          sprayPizza()
        }
        // Starts only after the frozen sequence, including all 128 pizza frames, has finished.
        startScript(classOf[GlitchFixed])
      }}
    }
    
    def sprayPizza(): Unit @cps[Unit] = {
      val xAx = new Vec2D(1,0)
      // The two opposite streams turn π/8 per frame, so they complete a turn every 16 frames,
      // which is 8 turns and 256 pizzas over the loop.
      val aVel = math.Pi/8
      var a = 0.0
      // Two opposite streams of pizza, rotating a little every frame
      cpsIterable(0 until 128) cforeach { i =>
        // Each pizza gets a unit direction, which Pizza scales into its velocity, and is moved to
        // the fridge's position after spawning.
        startNPC(classOf[Pizza],xAx.rotate(a)).setPosition(npc.getPosition)
        startNPC(classOf[Pizza],xAx.rotate(a + math.Pi)).setPosition(
          npc.getPosition)
        a += aVel
        nextFrame()
      }
    }
  }

  class GlitchFixed extends AdvancedScript[GameObject] {
    stickToPlayer = true
    
    def run() = {
      withPlayerFrozen {
        // initCity runs on the destination scene: it parks the player mobs at hidePos and removes
        // pets.
        teleport("scene:*-overworld-east:palace-exit",
            null, initCity)
        // The first branch removes every NPC mob and yields None; the second drives the repair
        // sequence, and its Some(()) ends the select.
        select(
          { () => {
            getScene.getMobs() withFilter { _.isInstanceOf[NPCMob] } foreach {
              getScene removeMob _ }
            None
          }}, { () => {
            sleep(2000)
            glitchOut()
            switchTiles(getScene, "overworld-glitch", "overworld1")
            getScene setHideGlitches true
            sleep(2000)
            Some(())
          }}
        )
        fadeOutBlocking(1000)
        getScene setScreenEffect new ForegroundEffect(getScene,
          Palettes.getDefaultPalette.getColor(0), 1)
        sleep(2000)
        // The "*" becomes the normalized current world name, e.g. "w1" gives
        // "map:w1-palace-tower"; the blueprint is applied to the world before the teleport.
        TMXMapGenerator.deferBlueprint("map:*-palace-tower".replace("*",
          getPlayerData.getCurrentNormalizedWorldName),
          "/tmx/maps/palace-tower.json", Array(), 0L).
          apply(getWorld)
        teleport("scene:*-palace-tower:win")
      }
    }
    
    def glitchOut(): Unit @cps[Unit] = {
      earthquake()
      fadeOut(1000, 0x555)
      sleep(500)
      playSound("introfade")
      getScene setMusic "heartfelt"
      getScene setScreenEffect new TileGapsEffect(getScene,
          1500, 0, 500, 4, 0.10)
      sleep(500)
    }
    
    val hidePos = new Vec2D(-20,-20)
    def hidePlayer(scene: Scene) {
      scene.getPlayerMobs foreach { _.setPosition(hidePos) }
      scene.getMobs withFilter {_.isInstanceOf[PetMob]} foreach { 
        scene removeMob _ }
    }
    
    def switchTiles(scene: Scene, orig: String, replacement: String) {
      // Replaces appearances in place by index; an appearance whose tile sheet is not orig is left
      // as it is, and a replacement keeps its colours, palette and variant.
      for (i <- 0 until scene.getAppearanceCount) {
        val a = scene.getAppearance(i)
        if (a.tileSheetName == orig) {
          val replA = new BlockAppearance(replacement, a.colors, 
              a.paletteName, a.paletteVariant)
          scene.setAppearance(i, replA)
        }
      }
    }
    
    def initCity(scene: Scene) {
      scene setMusic "heartfelt"
      hidePlayer(scene)
    }
  }
}
