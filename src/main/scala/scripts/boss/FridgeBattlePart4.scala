/*
 * Runs one phase of a boss fight, and restarts the whole phase each time the player dies. The main
 * script prepares the player, warps into a scene that links to itself on every side, then runs a
 * select: one branch watches for death and warps through a void scene back to a fresh start, and
 * the other runs the fight and marks it won. In the fight, two Eye NPCs display the player's bound
 * items, and a Mouth made of nine MouthHeart NPCs talks and then lifts the scene's border tiles
 * into orbiting TileProjectile NPCs. These scripts find each other through mob tags ("eye",
 * "mouth", "tileProjectile") and through the mouth's state (-1 means dying), and they trade "die"
 * and "flyOff" messages. The fight ends when no "mouth" mob remains, and then the next part
 * starts.
 */
package scripts.boss

import java.util.ArrayList

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Rect2D
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item._
import net.bytten.inceptus.model._
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.NPCEvent._
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.util.Key
import scala.collection.JavaConversions._
import scala.util.continuations._

class FridgeBattlePart4 extends AdvancedScript[GameObject] with FridgeBattle {
  import FridgeBattlePart4._
  /**
   * Set by the game-over callback installed in initScene, and cleared at the start of each retry
   * loop iteration.
   */
  var playerDied = false

  override def run(): Unit @cps[Unit] = {
    setup()
    dungeon9Warp("8fridge_spawn", initScene)
    playSound("falling")
    var won = false
    while (!won) {
      playerDied = false
      // The death branch yields None until playerDied is set; it then clears the scene, passes
      // through the void scene and back to a fresh start, and the loop runs the fight again
      // because won is still false.
      select(
        () => if (playerDied) {
          clearVoid()
          dungeon9Warp("8fridge_spawn2", initVoid)
          clearVoid()
          dungeon9Warp("8fridge_spawn", initScene)
          playSound("falling")
          Some(Unit)
        } else None,
        () => { main(); won = true; Some(Unit) }
      )
    }
    // Reached only after main has returned, which sets won.
    startPart(classOf[FridgeBattlePart4b])
  }

  /**
   * Turns off saving, warping and pets for the duration of the fight, gives the player unlimited
   * consumables, takes one item away and clears any forced glitch effect.
   */
  def setup() {
    getWorld.setSaveEnabled(false)
    getLocalPlayer.setWarpEnabled(false)
    getLocalPlayer.setPetsEnabled(false)
    getLocalPlayer.setInfiniteConsumables(true)
    getInventory.remove(ItemRegistry.generate("MISSINGLASSES"))
    resetGlitchiness()
    getPlayerData.setForceGlitch(false)
  }

  /**
   * Links each cardinal side of the scene back to the scene itself. Each player is put at the full
   * scene height in Z, centred horizontally 2 units from the bottom edge, and that position is
   * stored as the initial scene position.
   */
  def initScene(scene: Scene) {
    scene.setMusic("8fridge")
    // A looped game over plus this callback turns a death into a flag that the retry branch in run
    // picks up.
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable() {
      def run() = playerDied = true
    })
    Direction.CARDINALS.foreach { d => scene.setSceneLink(d, scene.id, true) }
    scene.getPlayerMobs.foreach { pm =>
      pm.setZ(scene.getHeight)
      pm.setPosition(new Vec2D(getScene.getWidth/2d, getScene.getHeight-2d))
      pm.setInitialScenePosition(pm.getPosition)
    }
  }

  def initVoid(scene: Scene) {
    scene.setMusic("8fridge")
    scene.getTags.add("void")
    Direction.CARDINALS.foreach { d => scene.setSceneLink(d, scene.id, true) }
    scene.setOverridingGlitchMusic(true)
  }

  /**
   * Removes every mob except players and resets the load hook, screen effect and forced glitch.
   * run calls it both before and after the void warp, so neither the fight nor the void leaves
   * mobs behind.
   */
  def clearVoid() {
    getScene.getMobs.foreach { m => m match {
      case _: PlayerMob =>
      case _ => getScene.removeMob(m)
    }}
    getScene.setOnSceneLoad(null)
    getScene.setScreenEffect(null)
    getPlayerData.setForceGlitch(false)
  }

  def main(): Unit @cps[Unit] = {
    sleep(500)
    getScene.setHideBindings(true)
    getScene.setHideHealth(true)
    sleep(500)

    // The integer argument becomes eyeNum. Both eyes start 3 units past the scene height near the
    // right edge, and then glide to their targetPos.
    val leftEye = startNPC(classOf[Eye], 0:java.lang.Integer)
    leftEye.setPosition(new Vec2D(getScene.getWidth - 3d, getScene.getHeight + 3))

    val rightEye = startNPC(classOf[Eye], 1:java.lang.Integer)
    rightEye.setPosition(new Vec2D(getScene.getWidth - 1.5d, getScene.getHeight + 3))

    startNPC(classOf[Mouth])

    lockDoors()

    // Also keeps waiting while playerDied is set, so that the retry branch takes over instead of
    // the fight counting as won.
    while (findMob("mouth").isDefined || playerDied) nextFrame()

    // Each frame shifts the view by a random offset in [-1, 1) on each axis.
    forMillis(500) {
      getScene.setGlitchShift(new Vec2D(Math.random()*2d-1d, Math.random()*2d-1d))
    }

    sleep(500)
    getScene.setGlitchShift(null)
  }
}

object FridgeBattlePart4 {
  class Eye extends NPCScript {
    def eyeNum = arg[Int](0)

    /**
     * Eye 0 sits 1.5 left of centre and eye 1 sits 1.5 right of it, both 3.75 above the middle;
     * with a width of 20 that gives x = 8.5 and 11.5. It is lazy because it needs the scene.
     */
    lazy val targetPos = new Vec2D(
      getScene.getWidth/2d - 1.5d + 3d*eyeNum,
      getScene.getHeight/2d - 3.75d)

    val keys = List(Key.ACTION_X, Key.ACTION_Y, Key.ACTION_B)

    def initNPC() {
      npc.setAlignment(Alignment.NEUTRAL)
      npc.setRenderOrder(1)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      npc.setKnockbackable(false)
      npc.setBlocking(true)
      npc.setPushThrough(true)
      npc.setSendHurtMessages(true)
      npc.setTags(Array("eye"))
      npc.setHearts(5)
      npc.setScript(null)
      sprite.setSheetName("boss/delvin/buttons")
      sprite.setSheetRow(eyeNum)
    }

    def updateItem() {
      npc.setHoldingOffset(new Vec2D(0, 0))
      // Eye 0 shows the item bound to ACTION_X and eye 1 the item bound to ACTION_Y.
      npc.setHolding(getInventory.getBinding(keys(eyeNum)))
    }

    def behavior() {
      when {
        // Only explosion and missile-explosion damage counts; other hits leave the 5 hearts
        // untouched.
        case Message(hurt: HurtMessage)
            if hurt.damageType == "explosion" || hurt.damageType == "missile_explosion" => {
          npc.takeDamage(hurt.damage)
          if (npc.getHearts <= 0) {
            npc.setState(-1)
          }
        }
        case Message("flyOff") => {
          // Rotating (-1, -1) by eyeNum quarter turns sends the two eyes off along perpendicular
          // diagonals, 0.25 units per frame.
          val dir = new Vec2D(-1, -1).rotate(eyeNum*Math.PI/2d)
          while (!isOutsideScene(2)) {
            npc.setPosition(npc.getPosition.add(dir.multiply(.25d)))
            nextFrame()
          }
          getScene.removeMob(npc)
        }
      }
      initially {
        updateItem()
        // Each frame closes 15% of the remaining gap, and the eye snaps into place once it is
        // within 1/16 of a unit.
        while (npc.getPosition.distanceTo(targetPos) > 1/16d) {
          val displ = targetPos.subtract(npc.getPosition)
          npc.setPosition(npc.getPosition.add(displ.multiply(0.15d)))
          nextFrame()
        }
        npc.setPosition(targetPos)
      }
      passively {
        // Bobs by ±0.125 with a 2-second period; the eyes are half a cycle apart.
        npc.setPosition(new Vec2D(
            targetPos.x, targetPos.y + 0.125d*Math.sin(now/1000d*Math.PI + eyeNum*Math.PI)))
        updateItem()
      }
    }
  }

  class MouthHeart extends NPCScript {
    def partNum = arg[Int](0)
    def targetPos = arg[Vec2D](1)

    def initNPC() {
      npc.setAlignment(Alignment.EVIL)
      npc.setRenderOrder(1)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      npc.setKnockbackable(false)
      npc.setBlocking(false)
      npc.setSendHurtMessages(true)
      npc.setTags(Array("mouthHeart"))
      npc.setBounds(new Rect2D(-0.25d, -0.25d, 0.5d, 0.5d))
      npc.setScript(null)
      sprite.setSheetName("boss/fridge/heart")
      // Parts 0–4 form the upper lip (row 0) and parts 5–8 the lower lip (row 1).
      sprite.setSheetRow(if (partNum <= 4) 0 else 1)
    }

    def behavior() = initially {
      npc.setPosition(new Vec2D(getScene.getWidth/4d, getScene.getHeight + 3d))
      // Staggers the arrival by 50 ms per part index.
      sleep(partNum*50)
      while (npc.getPosition.distanceTo(targetPos) > 1/16d) {
        val displ = targetPos.subtract(npc.getPosition)
        npc.setPosition(npc.getPosition.add(displ.multiply(0.15d)))
        nextFrame()
      }
      npc.setPosition(targetPos)
    }
  }

  class Mouth extends NPCScript {
    lazy val center = new Vec2D(getScene.getWidth/2d, getScene.getHeight/2d - 2d)

    var parts = new ArrayList[NPCMob]
    /**
     * Gives an offset from the mouth's position. Parts 0–4 sit at y -0.5 with x from -1 to 1 in
     * steps of 0.5. Parts 5–8 sit at y 0.5 with x = (i - 6.5)/2, so -0.75, -0.25, 0.25, 0.75.
     */
    def heartPos(i: Int) = {
      val y = if (i <= 4) -0.5d else 0.5d
      val x = if (i <= 4) (i-2d)/2d else (i-5-1.5d)/2d
      npc.getPosition.add(x, y)
    }

    var state = "default"

    def initNPC() {
      npc.setAlignment(Alignment.EVIL)
      npc.setRenderOrder(1)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      npc.setKnockbackable(false)
      npc.setBlocking(false)
      npc.setSendHurtMessages(true)
      npc.setPosition(center)
      npc.setTags(Array("mouth"))
      npc.setScript(null)
    }

    def behavior() {
      initially {
        npc.setPosition(center)
        for (i <- 0 until 9)
          parts.add(startNPC(classOf[MouthHeart], i:java.lang.Integer, heartPos(i)))

        sleep(1500)
        // Touch actions are added only after the hearts have had 1500 ms to fly in.
        parts.foreach { p => p.getActions.add(new Action("touch", p.getBounds)) }
        state = "roar"

        playSound("glitch_scream")
        forMillis(500) {
          getScene.setGlitchShift(new Vec2D(Math.random()*2d-1d, Math.random()*2d-1d))
          updateParts()
        }
        getScene.setGlitchShift(null)

        forMillis(1000) { updateParts() }

        state = "default"
        forMillis(1000) { updateParts() }

        state = "talking"

        // The first branch always yields None, so it keeps animating the parts while the dialogue
        // branch decides when the select ends.
        select(
          () => { updateParts(); None },
          () => {
            val fridgeD = overlayDialogue("/dialogue/fridge.json")
            fridgeD.emoteSayRef("archangellenna-glitched", "story/fridge:aalenna/0")
            waitUntilTop()

            fridgeD.emoteSayRef("archangellenna-glitched", "story/fridge:aalenna/1")
            waitUntilTop()

            fridgeD.emoteSayRef("archangellenna-glitched", "story/fridge:aalenna/2")
            waitUntilTop()

            // After the last line of dialogue, the eyes become hostile and the player's sprite
            // sheet changes.
            findMobs("eye") foreach { eye => eye.setAlignment(Alignment.EVIL) }
            getScene.getPlayerMobs.foreach { pm => pm.setSpritesheetName("lanceplayer") }

            grabTiles()
            state = "default"
            forMillis(1000) { updateParts() }
            // Projectiles turn hostile with a 1×1 touch box only after the extra second of idle
            // animation.
            findMobs("tileProjectile") foreach { m =>
              m.setAlignment(Alignment.EVIL)
              m.getActions.add(new Action("touch", new Rect2D(-.5d,-.5d,1d,1d)))
            }

            Some(Unit)
          }
        )
      }
      passively {
        // Once no mob tagged "eye" remains, the mouth tells itself to die.
        if (findMobs("eye").size() == 0) {
          npc.sendMessage("die")
        }
        // When no projectile is left, the remaining eyes are told to fly off the scene.
        if (findMobs("tileProjectile").size() == 0) {
          findMobs("eye") foreach { m =>
            m.asInstanceOf[NPCMob].sendMessage("flyOff")
          }
        }
        updateParts()
      }
      when {
        case Message("die") =>
          // Parts keep following the mouth while die() moves it away.
          select(
            () => { die(); Some(Unit) },
            () => { updateParts(); None }
          )
      }
    }

    /**
     * Walks the border as a ring: row 0 rising in x, then the last column, then the last row
     * falling in x, then column 0. Each tile gets the next sequence number, so i is its place
     * around the ring.
     */
    def grabTiles() {
      var i = 0
      for (x <- 0 until getScene.getWidth) {
        grabTile(x, 0, i); i += 1
      }
      for (y <- 1 until getScene.getHeight-1) {
        grabTile(getScene.getWidth-1, y, i); i += 1
      }
      for (x <- (0 until getScene.getWidth).reverse) {
        grabTile(x, getScene.getHeight-1, i); i += 1
      }
      for (y <- (1 until getScene.getHeight-1).reverse) {
        grabTile(0, y, i); i += 1
      }
    }
    def grabTile(x: Int, y: Int, i:Int) {
      val b = getScene.getBlock(x, y)
      val bp = startNPC(classOf[TileProjectile],
          b.getIndex: java.lang.Integer,
          getScene.getAppearance(b.getAppearanceIndex),
          i: java.lang.Integer)
      bp.setPosition(new Vec2D(x + 0.5d, y + 0.5d))
      // The block is copied into the projectile and then reset to 0 here; the projectile later
      // resets the block under itself to 30.
      b.reset(0)
    }

    def updateParts() {
      // In "default", both lips bob by 0.1875 over 3 seconds, a quarter cycle apart. In "roar",
      // the lower lip drops 1.5 and shakes at 8 Hz. In "talking", the lower hearts rise by up to
      // 1.5 (0.75 at the ends, i = 5 and 8). The upper hearts use d = 0.75 at i = 2, 0.5 at i = 1
      // or 3, and 0.25 at i = 0 or 4.
      val t = now / 1000d
      state match {
        case "default" => for ((p,i) <- parts.zipWithIndex) {
          val lip = if (i > 4) 2 else 1
          p.setPosition(heartPos(i).add(0d,
              0.1875d * Math.sin(t*Math.PI*2/3 + lip*Math.PI/4)))
        }
        case "roar" => for ((p,i) <- parts.zipWithIndex) {
          val lip = if (i > 4) 1.5d else 0
          p.setPosition(heartPos(i).add(0d,
              lip + 0.1875d * Math.sin(t*Math.PI*16 + Math.PI/4)))
        }
        case "talking" => for ((p,i) <- parts.zipWithIndex) {
          if (i > 4) {
            val d = if (i == 5 || i == 8) 0.75d else 1.5d
            p.setPosition(heartPos(i).add(0d,
                Math.abs(d * Math.sin(t*Math.PI*2 + Math.PI/4))))
          } else {
            val d = (3d - Math.abs(2-i))*0.25d
            p.setPosition(heartPos(i).add(0d,
                -Math.abs(d * Math.sin((t+d/4)*Math.PI*3 + Math.PI/4))))
          }
        }
        case _ =>
      }
    }

    /**
     * Setting state -1 makes every orbiting projectile burst, and the clearing of actions stops
     * the sinking hearts from hurting anyone. Removing the mouth ends the wait in main.
     */
    def die(): Unit @cps[Unit] = {
      playSound("lose_coin")
      npc.setState(-1)
      npc.setPhysics(npc.getPhysics.setVelocity(new Vec2D(0, 1)))
      parts.foreach { p => p.getActions.clear() }
      while (!isOutsideScene(2)) {
        nextFrame()
      }
      getScene.setHideBindings(false)
      getScene.setHideHealth(false)
      parts.foreach { p => getScene.removeMob(p) }
      getScene.removeMob(npc)
    }
  }

  class TileProjectile extends NPCScript {
    def index = arg[Int](0)
    def appearance = arg[BlockAppearance](1)
    def seqNum = arg[Int](2)

    val totalNum = 58

    def initNPC() {
      npc.setTags(Array("tileProjectile"))
      npc.setAlignment(Alignment.NEUTRAL)
      npc.setHearts(0.5d)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      npc.setKnockbackable(false)
      npc.setSendHurtMessages(true)
      npc.setBlocking(false)
      npc.setScript(null)
      sprite.setBlockIndex(index)
      sprite.setBlockAppearance(appearance)
      sprite.setOffset(new Vec2D(-.5d,-.5d))
    }

    def behavior() = initially {
      // Integer delay of (seqNum + 1) × 1000 / 59 ms: seqNum 0 waits 16 ms and seqNum 57 waits 983
      // ms. The tile then restores a block where it started.
      sleep((seqNum+1)*1000/(totalNum+1))
      getScene.getBlockBounded(npc.getPosition.floor()).reset(30)
      playSound("quiet_whoosh")
      val startTime = now
      // Orbits for 1500 + 750 × seqNum ms, so the tiles leave one every 750 ms.
      forMillis(1500 + 750*seqNum) {
        val mouth = findMob("mouth")
        if (mouth.isDefined && mouth.get.getState != -1) {
          val center = mouth.get.getPosition.add(0d, -1d)
          val t = now - startTime
          // Radius 3 around a point 1 unit off the mouth, one turn per second, each tile offset by
          // 2π/58 from the one before it. Each frame closes 20% of the gap to its slot.
          val a = t/1000d*Math.PI*2 + 2*Math.PI/3 - seqNum*Math.PI*2/totalNum
          val r = 3d
          val target = center.add(r*Math.cos(a), r*Math.sin(a))
          val disp = target.subtract(npc.getPosition)
          val lerp = 0.2d
          npc.setPosition(npc.getPosition.add(disp.multiply(lerp)))
          // cpsPass gives this branch the same CPS type as die().
          cpsPass()
        } else die()
      }

      getScene.setGlitchShift(new Vec2D(Math.random()*2d-1d, Math.random()*2d-1d))
      nextFrame()
      getScene.setGlitchShift(null)
      playSound("fireball")

      // The aim is fixed at launch toward where the player stands, and the tile moves 0.25 units
      // per frame.
      val dir = getPlayerMob.getPosition.subtract(npc.getPosition).unit()
      val speed = 0.25d
      while (!isOutsideScene(2)) {
        npc.setPosition(npc.getPosition.add(dir.multiply(speed)))

        val mouth = findMob("mouth")
        if (mouth != None && mouth.get.getState != -1) cpsPass() else die()

        nextFrame()
      }
      getScene.removeMob(npc)
    }

    /**
     * Replaces the tile with a particle effect at the same spot.
     */
    def die(): Unit @cps[Unit] = {
      val particle = new ParticleEffectMob(getScene.makeMobId(), 0)
      particle.setPosition(npc.getPosition)
      getScene.addMob(particle)
      getScene.removeMob(npc)
    }
  }
}
