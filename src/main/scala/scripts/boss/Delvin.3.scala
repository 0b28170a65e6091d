package scripts.boss

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.scripting.behavior._
import scripts.story.misc.FakePower

class Delvin extends BossScript {
  
  /**
   * Outside story mode the intro does nothing.
   */
  override def BossIntroDialogue: Action =
    () => if (isStoryMode) {
      if (elementsObtained < NumDungeons) {
        delvinD.emoteSayRef("archangel", "story/palace:delvinA/delvin_notAfraid")
      }
      else {
        val lenna = getPlayerMob(0)
        delvinD.emoteSayRef("archangel", "story/palace:delvinBC/delvin_meantToBe")
        if (getPlayerData.getArchangelMurders==0) {
          var saidAny = false
          if (getPlayerMobs.size > 1) {
            shadowD.emoteSayRef("shocked", "story/palace:delvinBC/companion_wait")
            shadowD.emoteSayRef("default", "story/palace:delvinBC/shadow_knowsEvil")
            shadowD.emoteSayRef("smiling", "story/palace:delvinBC/shadow_notEvil")
            shadowD.emoteSayRef("laughing", "story/palace:delvinBC/shadow_shade")
            saidAny = true
          } else cpsPass
          if (findMob("paige").isDefined) {
            // companion_wait is spoken once at most. Paige opens with it only if no earlier
            // companion line was said.
            if (saidAny)
              cpsPass
            else
              paigeD.emoteSayRef("shocked", "story/palace:delvinBC/companion_wait")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_asAnArchangel")
            paigeD.emoteSayRef("smiling", "story/palace:delvinBC/paige_asAHuman")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_notEvil")
            paigeD.emoteSayRef("default", "story/palace:delvinBC/paige_involved")
            paigeD.emoteSayRef("crying", "story/palace:delvinBC/paige_compassionate")
            saidAny = true
          } else cpsPass
          // Lenna answers only if at least one companion spoke.
          if (saidAny)
            lennaD.emoteSayRef("blushing", "story/palace:delvinBC/lenna_speechless")
          else cpsPass
        } else cpsPass
        sleep(500)
        lenna.setDirectionFacing(Direction.S)
        lenna.setState(2)
        sleep(1000)
        playSound("pickup_power")
        lenna.setHolding(ItemRegistry.generate("POWER3"))
        if (getPlayerData.getDeaths > 0) {
          lennaD.emoteSayRef("sad", "story/palace:delvinBC/lenna_diedManyTimes")
          lennaD.emoteSayRef("concerned", "story/palace:delvinBC/lenna_asItWas")
        }
        else {
          lennaD.emoteSayRef("concerned", "story/palace:delvinBC/lenna_comeBackAgain")
        }
        lennaD.emoteSayRef("default", "story/palace:delvinBC/lenna_persistentTaint")
        lenna.setHolding(null)
        
        val cartridge = spawnCartridge()
        lennaD.emoteSayRef("default", "story/palace:delvinBC/lenna_blowTheDust")
        delvinD.emoteSayRef("archangel", "story/palace:delvinBC/delvin_shutUpAndDie")
        
        // Lenna turns to the nearest cardinal direction toward the boss.
        lenna.setDirectionFacing(position.subtract(
                lenna.getPosition).nearestCardinalDirection)
        lenna.setState(0)
        cartridge.setPhysics(cartridge.getPhysics.setAcceleration(new Vec2D(0,-0.15)))
        // Acceleration is -0.15 per frame, so this waits until vertical velocity has reached -0.15
        // or lower before the cartridge is swapped out.
        while (cartridge.getPhysics.velocity.y > -0.15)
          nextFrame
        
        // Replace cartridge with a FakePower npc at the same place and motion
        val phys = cartridge.getPhysics
        // Physics and position are read before removal so the replacement NPC continues the same
        // motion from the same spot.
        val pos = cartridge.getPosition
        getScene.removeMob(cartridge.id)
        val cartridge2 = startNPC(classOf[FakePower], 4)
        cartridge2.setPosition(pos)
        cartridge2.setPhysics(phys)
        // The replacement exists only until its y is no longer greater than the boss's y. Then it
        // is removed.
        while (cartridge2.getY > position.y)
          nextFrame
        getScene.removeMob(cartridge2.id)
      }
    }
    else Action.pass
    
}
