/*
 * Runs the shadow temple power slot interaction. Without the "POWER0" item it only shows the
 * slot's description. With the item and multiplayer still locked, it runs a cutscene: the scene's
 * "fire" mobs orbit and then collapse into a point, a ShadowNPC appears there, and a dialogue
 * plays that branches on several flags. At the end it unlocks multiplayer and completes the quest.
 * The methods use continuations (cpsParam), so each if inside them needs a CPS-typed else branch,
 * which is why the empty branches are cpsPass.
 */
package scripts.story

import net.bytten.gameutil.{Direction, Vec2D}

import net.bytten.inceptus.model._
import net.bytten.inceptus.model.mob.ParticleEffectMob
import net.bytten.inceptus.scripting._
import scripts.story.misc._
import scala.util.continuations._
import assets.Strings

class ShadowNPC extends NPCScript {
  override def initNPC() {
    npc.setDirectional(true)
    npc.setTags(Array("shadow"))
    sprite.setSheetName("shadowplayer")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(3)
  }
    
  override def behavior() {
    
  }
}

class ShadowTemplePowerSlot extends AdvancedScript[GameObject] with Story {
  /**
   * After multiplayer is unlocked, a player holding the item only sees the grin line, because
   * summonShadow is the only path that sets the unlocked flag.
   */
  override def run(): Unit @cpsParam[Unit,Unit] = {
    if (getInventory.contains("POWER0")) {
      if (getPlayerData.isMultiplayerUnlocked) {
        val d = dialogue("/dialogue/shadowlenna.json")
        d.emoteSayRef("evilgrin", "descriptions/shadow-temple:power-slot/after")
      } else {
        summonShadow()
      }
    } else {
      showText(Strings.get("descriptions/shadow-temple:power-slot/initial"))
    }
  }
  
  /**
   * Marks an appearance or departure with a particle mob and a sound; it is called when the shadow
   * arrives at the centre and again just before it is removed.
   */
  def p2enter(pos: Vec2D) {

    val particle = new ParticleEffectMob(getScene.makeMobId,69)
    particle.setPosition(pos)
    getScene.addMob(particle)
    playSound("p2enter")
  }

  def summonShadow(): Unit @cpsParam[Unit,Unit] = {
    showText(Strings.get("descriptions/shadow-temple:power-slot/initial"))
    // Declining the confirmation ends the script without freezing the player or changing any
    // state.
    if (confirm(Strings.get("descriptions/shadow-temple:power-slot/activate-question"))) {
      withPlayerFrozen {
        playSound("ice_clink")
        sleep(1000)
        earthquake()
        sleep(1000)
        
        val flames = findMobs("fire")
        val center = new Vec2D(getScene.getWidth/2, 3)
        val rx = 3.5
        val ry = 2.5
        // Spaces the flames evenly around the ellipse; with 4 flames they sit π/2 apart. With no
        // flames this is Infinity in Double arithmetic, and the loops below do nothing.
        val anglePerFlame = 2*math.Pi/flames.size
        var angSpeed = 0.0
        val angAcc = math.Pi
        var s = 0.0
        var a = 0.0
        var tween = 0.01
        playSound("shadow_spawn")
        // Orbit the flames on an ellipse around the centre, spinning ever faster
        forMillisArg(10000) {
          t =>
            // ds is the previous time minus the current one, so it is negative while t rises.
            // angSpeed therefore grows negative, but angSpeed*ds stays positive, so a increases at
            // a growing rate.
            val ds = s-t/1000.0
            s = t/1000.0
            for (i <- 0 until flames.size) {
              val flame = flames(i)
              val x = center.x + math.sin(a + i*anglePerFlame)*rx
              val y = center.y + math.cos(a + i*anglePerFlame)*ry
              val dest = new Vec2D(x,y)
              val displ = dest.subtract(flame.getPosition)
              // Each call moves a flame only the fraction tween of the way toward its orbit point,
              // so the flames drift onto the ellipse rather than jumping there.
              flame.setPosition(flame.getPosition.add(displ.multiply(tween)))
            }
            
            // Eases tween toward 0.25 by 1% of the remaining gap on each call; from 0.01 the first
            // step gives 0.0124.
            tween += (0.25-tween)*0.01
            a += angSpeed*ds
            angSpeed += angAcc*ds
        }
        
        playSound("fireball")
        s = 0.0
        // Pull the flames together into the centre
        forMillisArg(500) {
          t =>
            val ds = s-t/1000.0
            s = t/1000.0
            
            for (flame <- flames) {
              val displ = center.subtract(flame.getPosition)
              // Closes 20% of the remaining gap on each call, so after 10 calls about 0.8^10 ≈ 11%
              // of the gap is left.
              flame.setPosition(flame.getPosition.add(displ.multiply(0.2)))
            }
        }
        
        val shadowD = dialogue("/dialogue/shadowlenna.json")
        val lennaD = dialogue("/dialogue/lenna.json")
        val paigeD = dialogue("/dialogue/paige.json")
        shadowD.emoteSayRef("unknown", "story/shadow-temple:0")
        lennaD.emoteSayRef("shocked", "story/shadow-temple:1")
        // The flames stay visible during the first two lines and are removed just before the
        // shadow appears at the centre.
        for (flame <- flames) getScene.removeMob(flame.id)
        
        p2enter(center)
        nextFrame()
        val shadow = startNPC(classOf[ShadowNPC])
        shadow.setPosition(center)
        jump(shadow)
        moveMob(shadow, Direction.S, 2)
        // Blocks the cutscene frame by frame until the jumping shadow lands, so the dialogue
        // starts only once it is on the ground.
        while (!shadow.isGrounded) nextFrame()
        
        shadowD.emoteSayRef("shocked", "story/shadow-temple:2")
        
        if (lanceNameClash) {
          shadowD.emoteSayRef("concerned", "story/shadow-temple:12")
          platform.PlatformAPI.setAchievement("name_lance")
        } else cpsPass
        
        sleep(1000)
        
        val paige = findMob("paige")
        if (paige.isDefined) {
          paigeD.emoteSayRef("shocked", "story/shadow-temple:3")
          paigeD.emoteSayRef("hearts", "story/shadow-temple:4")
        } else cpsPass
        
        shadowD.emoteSayRef("evilgrin", "story/shadow-temple:5")
        
        if (isPunMode) {
          lennaD.emoteSayRef("laughing", "story/shadow-temple:6")
        } else cpsPass
        
        if (lanceNameClash) {
          shadowD.emoteSayRef("default", "story/shadow-temple:13")
        } else {
          shadowD.emoteSayRef("default", "story/shadow-temple:7")
        }
        shadowD.emoteSayRef("sad", "story/shadow-temple:8")
        if (lanceNameClash) {
          shadowD.emoteSayRef("smiling", "story/shadow-temple:14")
        } else {
          shadowD.emoteSayRef("smiling", "story/shadow-temple:9")
        }
        shadowD.emoteSayRef("evilgrin", "story/shadow-temple:10")
        
        p2enter(shadow.getPosition)
        nextFrame()
        getScene.removeMob(shadow.id)
        sleep(1000)
        
        platform.PlatformAPI.setAchievement("unlock_shadow")
        showText(Strings.get("story/shadow-temple:11"))
        
        // Setting this flag sends later activations to the grin branch of run.
        getPlayerData.setMultiplayerUnlocked(true)
        getQuest("multiplayer").complete()
      }
    } else cpsPass
  }
}
