/*
 * Scripts for one boss encounter: a fridge enemy whose sword actions are driven by messages,
 * projectiles that fly straight and turn back once when hurt, a mirror-image NPC steered by the
 * player's own controls, its returning scythe, a save menu layer that also ticks a script, and a
 * trait of warp, restart and door-locking helpers for AdvancedScript. Each NPC script sets up its
 * mob in initNPC, then behavior reacts to messages in when blocks or runs frame loops that yield
 * through nextFrame, sleep or waitForAnimation. The mirror NPC and its scythe share state through
 * the "mirrorScythe" tag: the scythe homes in on its host, and the host removes it once it comes
 * within 0.5.
 */
package scripts.boss

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Rect2D
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.IGameControls
import net.bytten.inceptus.generator.mapgen.TMXMapGenerator
import net.bytten.inceptus.logic.layer.menu.SaveMenuLayer
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.Action
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.mob.PhysicsComponent
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.IScript
import net.bytten.inceptus.scripting.NPCEvent
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.util.IdUtils
import net.bytten.inceptus.util.Key
import net.bytten.inceptus.view.ITweakable
import net.bytten.inceptus.view.Spriter

import Direction._
import NPCEvent._
import NPCMob._

import net.bytten.inceptus.view.ITweakable.AnimKind._

import scripts.story.PortalVoid

object FridgeBattle {
  /**
   * An ethereal evil projectile that moves in its facing direction every frame and deletes itself
   * once it leaves the scene.
   */
  class FridgeProjectile extends NPCScript {
    def initNPC() {
      npc.setTags(Array("projectile"))
      npc.setAlignment(Mob.Alignment.EVIL)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)

      npc.setBounds(new Rect2D(-0.25, -0.25, 0.5, 0.5))
      npc.getActions.add(new Action("touch", npc.getBounds))
      npc.setSendHurtMessages(true)
      sprite.setSheetName("npcs/8fridge-projectile")
      sprite.setAnimationKind(RANDOM)
    }

    /**
     * math.random lies in [0, 1), so speed lies in [0.0625, 0.1875); being lazy, it is drawn once
     * on first use and kept for the projectile's life.
     */
    lazy val speed = math.random * 0.125 + 0.0625
    /**
     * Set by the first HurtMessage so that only that hit reverses the heading; later hits leave it
     * unchanged.
     */
    var wasHit = false

    def behavior() {
      // bounce back once when hit
      when {
        case Message(_: HurtMessage) => {
          if (!wasHit) {
            wasHit = true
            npc.setDirectionFacing(npc.getDirectionFacing.opposite)
          }
        }
      }
      passively {
        moveNPC(npc.getDirectionFacing, speed)
        // Removing the mob here keeps projectiles that leave the scene from piling up.
        if (isOutsideScene(2)) getScene.removeMob(npc)
      }
    }
  }

  class FridgeNPC extends NPCScript {
    def initNPC() {
      npc.setTags(Array("fridge"))
      npc.setAlignment(Mob.Alignment.EVIL)
      npc.setHearts(5)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.ETHEREAL)

      sprite.setSheetName("npcs/8fridge")
      sprite.setAnimationKind(RANDOM)

      resetActions
    }

    /**
     * Clears every action and restores only "8f_touch", which drops any swing or thrust added by
     * the message handlers.
     */
    def resetActions() {
      npc.getActions.clear
      npc.getActions.add(new Action("8f_touch"))
    }

    def behavior() {
      when {
        case Message("attack_sword") => {
          // Faces along the displacement from the fridge to the player (player position minus
          // fridge position), snapped to a cardinal direction.
          npc.setDirectionFacing(getPlayerMob.getPosition.subtract(npc.getPosition).
                                   nearestCardinalDirection)
          npc.getActions.add(new Action("8f_sword_swing",
                                        npc.getDirectionFacing))
          // The swing action lasts 200 ms before resetActions removes it; a thrust, by contrast,
          // stays until "reset_actions" or the next attack clears it.
          sleep(200)
          resetActions
        }
        case Message("thrust") => {
          npc.getActions.add(new Action("8f_sword_thrust",
                                        npc.getDirectionFacing))
        }
        case Message("reset_actions") => resetActions
      }
    }
  }

  /**
   * Runs the given script's tick after the menu's own tick each frame, so the script keeps going
   * while the menu is shown; it answers false for every key, always allows saving and reports no
   * permadeath.
   */
  class FakeSaveMenuLayer(engine: GameEngine, script: IScript[_],
                          kind: SaveMenuLayer.Kind)
        extends SaveMenuLayer(engine, kind) {
    override def tick() {
      super.tick
      script.tick
    }
    override def onKeyDown(k: Key) = false
    override protected def canSave() = true
    override protected def isPermadeath() = false
    override def getMusic() = "8fridge"
  }

  class FridgeVoid extends PortalVoid {
    override val music = "8fridge"
    override def run(): Unit @cpsParam[Unit, Unit] = {
      // The force-glitch flag is set only after PortalVoid's run has finished.
      super.run()
      getPlayerData.setForceGlitch(true)
    }
  }

  class Scytherang extends NPCScript {
    /**
     * The first script argument; throwScythe passes the thrower's mob here.
     */
    def host = arg[NPCMob](0)
    override def initNPC() {
      npc.setDirectional(false)
      npc.setTags(Array("mirrorScythe"))
      npc.setAnimateRegardless(true)
      npc.setAlignment(host.getAlignment)
      npc.setPhysicalness(Physicalness.ETHEREAL)
      npc.setSendHurtMessages(true)
      npc.setBlocking(false)
      npc.setKnockbackable(false)
      npc.setBounds(new Rect2D(-0.5, -0.5, 1, 1))
      npc.getActions.add(new Action("scythe", npc.getBounds))
      sprite.setSheetName("npcs/scythe")
      sprite.setSheetRow(0)
      // Launches upward with velocity (0, 0.5), which the constant (0, -0.02) acceleration wears
      // down.
      npc.setPhysics(npc.getPhysics.
          setVelocity(new Vec2D(0,0.5)).
          setAcceleration(new Vec2D(0,-0.02)))
    }
    override def behavior() {
      initially {
        sleep(1000)
        // A fresh PhysicsComponent drops the launch velocity and acceleration so that only the
        // homing step below moves the scythe.
        npc.setPhysics(new PhysicsComponent())
        // home in on the thrower
        while (true) {
          val disp = host.getPosition.subtract(npc.getPosition)
          // Moves 20% of the remaining gap each frame: from 10 units away it is 8, then 6.4, and
          // so on. It never lands exactly on the host, so catching relies on the 0.5 distance
          // check.
          npc.setPosition(npc.getPosition.add(disp.multiply(0.2)))
          nextFrame
        }
      }
    }
  }

  class MirrorArchangelLenna extends NPCScript {
    /**
     * Captured in initNPC for the player who was current then; flipControls true means inverted
     * steering and no message handling.
     */
    var controls: IGameControls.IPlayerControls = null
    var player: PlayerMob = null
    var flipControls = true

    def initNPC() {
      player = getPlayerMob
      controls = getEngine.getControls.getPlayerControls.get(
          player.getPlayerIndex())

      npc.setTags(Array("mirror"))
      npc.setAlignment(Mob.Alignment.EVIL)
      npc.setHearts(3)
      npc.setHasSoul(false)
      npc.setPhysicalness(Physicalness.PHYSICAL)
      npc.setAnimateRegardless(true)
      npc.setSendHurtMessages(true)
      npc.setBounds(new Rect2D(-0.5, -0.5, 1, 1))
      npc.getActions.add(new Action("touch", npc.getBounds))
      npc.setScript(null)
      sprite.setSheetName("npcs/archangellenna")
      sprite.setSheetRow(0)
      // start at the point mirrored through the scene's centre
      npc.setPosition(new Vec2D(getScene.getWidth, getScene.getHeight).subtract(
          player.getPosition))
    }

    def behavior() {
      initially {
        nextFrame
        while (true) {
          // Clamps x to [2, width-2] and y to [1, height-3]; for example, in a 20-wide scene x =
          // 19 becomes 18.
          npc.setX(math.max(2, math.min(npc.getX, getScene.getWidth-2)))
          npc.setY(math.max(1, math.min(npc.getY, getScene.getHeight-3)))

          // In this code flipControls only ever goes from true to false. It switches to normal
          // steering, drops the touch action, and turns this mob and any scythe GOOD.
          if (npc.getMessages.contains("flipControls")) {
            npc.getMessages.clear
            flipControls = false
            npc.getActions.clear
            npc.setAlignment(Mob.Alignment.GOOD)
            withMob("mirrorScythe") { case mob =>
              mob.setAlignment(Mob.Alignment.GOOD)
            }
          } else cpsPass

          // Both branches of a conditional inside CPS code must have the CPS type, so the empty
          // branch uses cpsPass.
          if (flipControls) cpsPass
          else {
            // handle messages
            for (message <- npc.getMessages) {
              message match {
                // While takingDamage is set, further hurts are ignored and discarded by the clear
                // below. Otherwise the damage is passed to player 0.
                case hurt: HurtMessage if !npc.takingDamage => {
                  npc.setDamaged
                  burst
                  getPlayerMob(0).takeDamage(hurt.damage)
                }
                case _ => ()
              }
            }
            npc.getMessages.clear

            // track with player on map
            getPlayerMob(0).setPosition(npc.getPosition)
            // Player death (state -1 or no hearts left) moves the player off-map to (-3, -3),
            // removes the scythes, plays row 16 once and marks this mob with state -1.
            if (getPlayerMob(0).getState==(-1) || getPlayerMob(0).getHearts<=0) {
              getPlayerMob(0).setPosition(new Vec2D(-3,-3))
              withMob("mirrorScythe") { case mob: Mob =>
                getScene.removeMob(mob)
              }
              setAnimation(16)
              npc.setState(-1)
              waitForAnimation
            } else cpsPass
          }

          withMob("mirrorScythe") { case mob: Mob =>
            // The catch threshold is strictly less than 0.5, which matches the throw wait, so a
            // scythe leaves before it can be caught.
            if (mob.getPosition.distanceTo(npc.getPosition) < 0.5) catchScythe(mob)
          }
          processControls
          npc.setAnimated(true)
          nextFrame
        }
      }
    }

    /**
     * Changes the row only when it differs, so a looping animation is not restarted every frame;
     * any newly set row loops.
     */
    def setAnimation(row: Int) {
      if (sprite.getSheetRow != row) {
        sprite.setSheetRow(row)
        sprite.setAnimationKind(ITweakable.AnimKind.LOOP)
      }
    }

    def waitForAnimation(): Unit @cpsParam[Unit, Unit] = {
      // FORWARDS plays once, and the finish listener ends the wait; it is removed after.
      sprite.setAnimationKind(ITweakable.AnimKind.FORWARDS)
      // Written by the listener callback and polled once per frame by the loop.
      var done = false
      val listener = new Spriter.IListener {
        override def animationFinished(s: Spriter) = { done = true }
      }
      sprite.events.addListener(listener)
      while (!done) nextFrame
      sprite.events.removeListener(listener)
    }

    /**
     * Any of the four action keys counts as pressed.
     */
    def isActionButtonDown() = controls.isControlDown(Key.ACTION_SWORD) ||
      controls.isControlDown(Key.ACTION_X) ||
      controls.isControlDown(Key.ACTION_Y) ||
      controls.isControlDown(Key.ACTION_B)

    /**
     * A throw takes precedence over moving when no scythe is out. Otherwise each held arrow steps
     * once, with directions inverted while flipControls is set (UP steps S), and opposite arrows
     * held together both step. Rows: 22 is moving with a scythe out, 18 is moving without one, 20
     * is idle with one out, 0 is idle.
     */
    def processControls(): Unit @cpsParam[Unit, Unit] = {
      val scythe = findMob("mirrorScythe")
      if (!scythe.isDefined && isActionButtonDown) throwScythe
      else {
        var moved = false
        if (controls.isControlDown(Key.UP)) {
          if (flipControls) stepNPC(S)
          else stepNPC(N)
          moved = true
        }
        if (controls.isControlDown(Key.DOWN)) {
          if (flipControls) stepNPC(N)
          else stepNPC(S)
          moved = true
        }
        if (controls.isControlDown(Key.LEFT)) {
          if (flipControls) stepNPC(E)
          else stepNPC(W)
          moved = true
        }
        if (controls.isControlDown(Key.RIGHT)) {
          if (flipControls) stepNPC(W)
          else stepNPC(E)
          moved = true
        }
        if (moved) {
          if (scythe.isDefined) setAnimation(22)
          else setAnimation(18)
        } else {
          if (scythe.isDefined) setAnimation(20)
          else setAnimation(0)
        }
      }
    }

    /**
     * Plays wind-up row 19 once and then starts a Scytherang with this mob as host, placed on the
     * thrower. It waits until the scythe is more than 0.5 away, so the catch check in behavior
     * does not grab it at once.
     */
    def throwScythe(): Unit @cpsParam[Unit, Unit] = {
      setAnimation(19)
      waitForAnimation
      playSound("katana_sword_swing")
      setAnimation(20)
      val scythe = startNPC(classOf[Scytherang], npc)
      scythe.setPosition(npc.getPosition)
      // wait until the scythe has left the thrower
      while (scythe.getPosition.distanceTo(npc.getPosition) <= 0.5) nextFrame
    }

    /**
     * Removes the scythe and plays catch row 21 once before steering resumes.
     */
    def catchScythe(scythe: Mob): Unit @cpsParam[Unit, Unit] = {
      getScene.removeMob(scythe)
      setAnimation(21)
      waitForAnimation
    }
  }
}
trait FridgeBattle {
  this: AdvancedScript[_] =>

  /**
   * Lazy, so each dialogue file is loaded on first use only.
   */
  lazy val fridgeD = dialogue("/dialogue/fridge.json")
  lazy val lanceD = dialogue("/dialogue/lance.json")
  lazy val elderD = dialogue("/dialogue/elder.json")
  lazy val lennaD = dialogue("/dialogue/lenna.json")

  stickToPlayer = true

  var enableAberration = true

  /**
   * Before the teleport, aberration eases toward 16 over 250 ms, closing 20% of the gap each step
   * (0, 3.2, 5.76, ...). The new scene starts with the reached value, which then shrinks by 20% a
   * step for 250 ms. A null sceneInit is skipped.
   */
  def dungeon9Warp(redirectName: String, sceneInit: Scene => Unit = null): Unit @cpsParam[Unit, Unit] = {
    var aberration = 0f
    val aberrationTarget = 16f
    val aberrationLerp = 0.2f

    if (enableAberration) forMillis(250) {
      aberration += (aberrationTarget - aberration) * aberrationLerp
      getScene.setChromaticAberration(aberration)
    } else cpsPass

    val mapId = "map:"+getPlayerData.getCurrentNormalizedWorldName+"-dungeon9"
    val sceneId = IdUtils.childSceneId(mapId, redirectName)
    // The dungeon9 blueprint is registered under mapId before teleport resolves the child scene id
    // of that map.
    TMXMapGenerator.deferBlueprint(
      mapId, "/tmx/maps/dungeon9.json", new Array[String](0), 0)(getWorld)
    teleport(sceneId, null, { scene =>
      scene.setChromaticAberration(aberration)
      if (sceneInit!=null)
        sceneInit(scene)
    })
    if (enableAberration) {
      forMillis(250) {
        aberration *= 1 - aberrationLerp
        getScene.setChromaticAberration(aberration)
      }
      // Multiplicative decay never reaches zero, so the value is forced to 0 at the end.
      getScene.setChromaticAberration(0)
    } else cpsPass
  }

  /**
   * Refills every player mob to its heart containers and revives state -1 to 0, then starts the
   * part script on the current scene with the current activator.
   */
  def startPart(part: Class[_<: AdvancedScript[_<:GameObject]],
                args: Object*) {
    for (pm <- getPlayerMobs) {
      pm.setHearts(getPlayerData.getHeartContainers)
      if (pm.getState==(-1)) pm.setState(0)
    }
    new ScriptHook(getScene, part, args:_*).startScript(getWorld, getScene,
                                                        getActivator)
  }

  /**
   * Scans only the bottom row (y = height-1) and resets each block that passes
   * isFloorMaybeScripted to 42 with extra 3.
   */
  def lockDoors() {
    for (x <- 0 until getScene.getWidth) {
      val y = getScene.getHeight-1
      val b = getScene.getBlock(x, y)
      if (b.isFloorMaybeScripted) {
        b.reset(42)
        b.setExtra(3.toByte)
      }
    }
  }
}
