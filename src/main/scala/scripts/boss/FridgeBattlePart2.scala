/*
 * Runs the second stage of the fridge boss fight. It warps players into a void scene that links
 * back to itself, spawns an elder, two permafires and a decoy sword pickup, then runs a taunt
 * followed by a fight that ends when the elder is spared or beaten. FridgeBattlePart2 holds the
 * shared state: the death flag, the hit count and the location strings. ElderVoid passes
 * elderDamaged to FridgeElder, which calls it on every hit, so the hit count drives both the
 * compassion window and the fight's phases. A player death clears the void and restarts the stage;
 * only a finished main leads on to FridgeBattlePart2b.
 */
package scripts.boss

import assets.Strings
import java.util.Random

import com.mashape.unirest.http.{HttpResponse, Unirest}
import com.mashape.unirest.http.async.Callback
import net.bytten.gameutil.{RandUtil, Vec2D, Direction}
import net.bytten.inceptus.frontend.FrontendConfig
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.{Scene, GameObject}
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.scripting.{ScriptHook, NPCEvent, NPCScript, AdvancedScript}
import net.bytten.inceptus.frontend.FrontendConfig.BoolOption
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import platform.PlatformAPI
import scripts.misc.Permafire
import com.mashape.unirest.http.exceptions.UnirestException
import scala.collection.JavaConversions._

object FridgeBattlePart2 {
  class FridgeElder extends NPCScript {
    /**
     * The first script argument is the closure ElderVoid was started with, which is () =>
     * elderDamaged from the main script's scene hook.
     */
    def damageCallback = arg[()=>Unit](0)

    def initNPC(): Unit = {
      npc.setTags(Array("elder"))
      npc.setAlignment(Alignment.NEUTRAL)
      npc.setHearts(10.0)
      npc.setHasSoul(false)
      npc.setPosition(new Vec2D(getScene.getWidth/2,3.5))
      npc.setAnimateRegardless(true)
      npc.setSendHurtMessages(true)
      npc.setKnockbackable(false)
      sprite.setSheetName("npcs/elder")
      sprite.setSheetRow(1)
    }

    def behavior(): Unit = {
      when {
        // Talking works only until elderFight makes the elder EVIL, so once the fight starts this
        // case no longer matches.
        case _: NPCEvent.Interact if npc.getAlignment != Alignment.EVIL => {
          dialogue("/dialogue/elder.json").emoteSayRef("glitch", "story/fridge:elder1")
        }
        // Every hurt message marks the elder as damaged and raises elderHits in the main script
        // through the callback.
        case NPCEvent.Message(_: NPCMob.HurtMessage, _) => {
          npc.setDamaged
          damageCallback()
        }
        // Sets the flag that the compassion branch in main polls to end the fight early.
        case NPCEvent.Message("compassion", _) => {
          npc.setCompassioned(true)
        }
      }
    }
  }

  class ElderFireball extends NPCScript {
    val XAxis = new Vec2D(1, 0)
    /**
     * Distance from the target at which a fireball stops flying straight and starts circling.
     */
    val startRadius = 2.5

    /**
     * Optional: firewaveAttack starts fireballs with no arguments, so target is null and those fly
     * straight until they leave the scene.
     */
    def target = if (args.size > 0) arg[Vec2D](0) else null

    def initNPC(): Unit = {
      npc.setTags(Array("fireball"))
      npc.setAlignment(Alignment.EVIL)
      npc.setKnockbackable(true)
      npc.setHasSoul(false)
      npc.setSendHurtMessages(true)
      npc.setAnimateRegardless(true)
      npc.setBaseSpeed(0.25)
      npc.setBlocking(false)
      sprite.setSheetName("arrow")
      sprite.setSheetRow(3)
      npc.getActions.add(new Action("fire"))
    }

    def behavior(): Unit = {
      initially {
        select(
          () => {
            // A swing or shield hit ends the select at once, cutting short the flight or the
            // circling.
            if (npc.getMessages.find(isKillMessage).isDefined) Some()
            else None
          },
          () => {
            // Wait to exit the scene or hit the target's start radius
            while (!(isOutsideScene(2) ||
                     (target != null && !(npc.getPosition.distanceTo(target) > startRadius)))) {
              // Each frame moves the fireball by its current speed in the direction it faces.
              npc.setPosition(npc.getPosition.add(npc.getDirectionFacing.toVec2D.multiply(npc.getSpeed)))
              nextFrame
            }
            // A fireball that left the scene just returns; one that came within startRadius of the
            // target spirals around it.
            if (isOutsideScene(2)) cpsPass else circleTarget()
            Some()
          })

        // Either way the fireball stops acting, fades out for 500 ms and is removed.
        npc.getActions.clear()
        sprite.setTransparent(true)
        sleep(500)
        getScene.removeMob(npc)
      }
    }

    def isKillMessage(msg: AnyRef): Boolean = msg match {
      case hm: HurtMessage =>
        // Only damage types containing "_swing", or exactly "shield", destroy a fireball; any
        // other hurt message leaves it flying.
        hm.damageType.contains("_swing") || hm.damageType == "shield"
      case _ => false
    }

    /**
     * Returns the rotation sign that keeps the fireball moving the way it already faces. It finds
     * where a +da step around the target would land and compares that offset with the facing
     * vector. A negative dot product gives -1 (turn the other way); zero is forced to 1.
     */
    def circleDir(da: Double) = {
      val movingDir = npc.getDirectionFacing.toVec2D

      val radius = npc.getPosition.distanceTo(target)
      val a = XAxis.angleTo(npc.getPosition.subtract(target))

      val rotationDir = target.add(XAxis.multiply(radius).rotate(a+da))
        .subtract(npc.getPosition)

      var dir = Math.signum(movingDir.dot(rotationDir))
      if (dir == 0) dir = 1
      dir
    }

    /**
     * The angle step is speed/radius, so each frame's arc is about one speed unit long; with speed
     * 0.25 the step is about 0.083 rad. da is fixed here and is not recomputed as the radius
     * shrinks.
     */
    def circleTarget() = {
      var radius = 3.0
      var da = npc.getSpeed / radius

      da *= circleDir(da)

      forMillisDt(5000) { dt => {
        val a = XAxis.angleTo(npc.getPosition.subtract(target))
        // Position is rebuilt from the angle on each step, so a fireball that arrived 2.5 units
        // away jumps out to radius 3 on the first step.
        npc.setPosition(target.add(XAxis.multiply(radius).rotate(a+da)))
        // The radius shrinks by 2 over the 5000 ms, from 3 down to about 1; the max keeps it from
        // going below 0.
        radius = Math.max(0, radius - dt * 2.0/5000)
      }}
    }
  }

  class ElderVoid extends FridgeBattle.FridgeVoid {
    def elderDamageCallback = arg[()=>Unit](0)

    override def run() = {
      // Replaces the hook that started this script, so later loads of the scene run only the base
      // FridgeVoid and spawn no second elder.
      super.run

      getScene.setOnSceneLoad(new ScriptHook(getScene, classOf[FridgeBattle.FridgeVoid]))

      startNPC(classOf[FridgeElder], elderDamageCallback)
      startNPC(classOf[Permafire]).setPosition(new Vec2D(6.5,3.5))
      startNPC(classOf[Permafire]).setPosition(new Vec2D(13.5,3.5))

      // The pickup gives a pizza sword while showing a steel sword sprite; main waits until this
      // trick_sword mob is gone before the elder speaks.
      val pizza = ItemRegistry.generate("SWORD_PIZZA")
      val pickup = new PickupMob(getScene.makeMobId, pizza)
      pickup.setSpriteItem(ItemRegistry.generate("STEEL_SWORD"))
      pickup.setTags(Array("trick_sword"))
      pickup.setPosition(new Vec2D(getScene.getWidth/2,7))
      pickup.setIgnoreEvilMobs(true)
      pickup.setSparkle(true)
      pickup.setZ(0)
      pickup.setResistWealth(true)
      getScene.addMob(pickup)
    }
  }
}

import FridgeBattlePart2._
class FridgeBattlePart2 extends AdvancedScript[GameObject] with FridgeBattle {
  // The geoip setting (system property) points this at another server, e.g. one on this machine.
  val geoipUrl = System.getProperty("fridge.geoipUrl", "http://geoip.example:5051")

  /**
   * Filled asynchronously by the location request, so they may still be None when main builds its
   * line.
   */
  var country: Option[String] = None
  var city: Option[String] = None

  /**
   * Set by the game-over callback and cleared at the start of each attempt.
   */
  var playerDied: Boolean = false
  var elderHits: Int = 0
  /**
   * Phase one lasts while elderHits < 5 and phase two until it reaches this value; compassion is
   * allowed only at exactly one hit less.
   */
  val elderMaxHits: Int = 8

  def run() = {
    setup

    var won = false
    while (!won) {
      dungeon9Warp("8fridge_spawn2", initVoid _)

      // The closure is passed on to ElderVoid, then to FridgeElder, as its damage callback.
      getScene.setOnSceneLoad(new ScriptHook(getScene, classOf[ElderVoid],
          () => elderDamaged))

      playerDied = false
      elderHits = 0
      select (
        () => {
          // On death the void is cleared before the loop warps the players in again.
          if (playerDied) {
            clearVoid
            Some()
          }
          else None
        },
        () => {
          main
          won = true
          Some()
        }
      )
    }

    startPart(classOf[FridgeBattlePart2b])
  }

  def elderDamaged() = {
    elderHits += 1
    findMob("elder") match {
      case Some(elder: NPCMob) =>
        // Examples: at 6 hits false, at 7 true, at 8 false again, the same moment phase two ends.
        elder.setCompassionable(elderHits == (elderMaxHits-1))
      case None =>
    }
  }

  def setup() = {
    // Game over is looped and reported through the callback rather than ending the game.
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(
        new Runnable { override def run = playerDied = true })

    for (pm <- getPlayerMobs) {
      pm.setState(0)
    }

    // In privacy mode no request is made, so country and city stay None.
    if (!FrontendConfig.getConfig.get(BoolOption.PRIVACY_MODE)) {
      try {
        Unirest.get(geoipUrl).asStringAsync(new Callback[String] {
          override def completed(response: HttpResponse[String]) = {
            if (response.getStatus == 200) {
              // The body is read as two lines, country first and city second; "N/A" marks an
              // unknown value.
              val lines = response.getBody.split("\n").toSeq
              val countryString = lines(0)
              val cityString = lines(1)
              println("Country: " + countryString)
              println("City: " + cityString)
              if (countryString == "N/A") country = None
              else country = Some( if (countryString.startsWith("United "))
                  "the "+countryString else countryString )
              if (cityString == "N/A") city = None
              else city = Some(cityString)
            }
            else failed(new UnirestException("HTTP query returned "+response.getStatus))
          }

          override def failed(e: UnirestException) = {
            System.err.println("Failure getting "+geoipUrl)
            e.printStackTrace
          }

          def progress(progress: Double, change: Double): Unit = {}

          override def cancelled = {}
        })
      }
      catch {
        // Catches exceptions thrown while the request is being sent, as opposed to failures
        // reported later to the callback.
        case e: Exception => {
          System.err.println("Failure getting"+geoipUrl)
          e.printStackTrace
        }
      }
    }
  }

  def initVoid(scene: Scene) = {
    scene.setMusic("8fridge")
    scene.getTags.add("void")
    // Every cardinal exit links back to this same scene, so leaving by any edge re-enters the
    // void.
    for (d <- Direction.CARDINALS)
      scene.setSceneLink(d, scene.id, true)
    scene.setOverridingGlitchMusic(true)
  }

  def clearVoid() = {
    // Removes every mob except the players before the void is set up again.
    for (m <- getScene.getMobs if !m.isInstanceOf[PlayerMob]) getScene.removeMob(m)
    getScene.setOnSceneLoad(null)
    getScene.setScreenEffect(null)
    getPlayerData.setForceGlitch(false)
  }

  def main() = {
    // Wait until the elder is present and the trick sword is gone
    while (!findMob("elder").isDefined || findMob("trick_sword").isDefined) nextFrame

    waitUntilTop
    val creepy = {
      if (FrontendConfig.getConfig.get(BoolOption.PRIVACY_MODE)) {
        Strings.get("story/fridge:elder2Privacy")
      }
      else System.getProperty("user.name") + ((city, country) match {
        case (None, Some(c)) => " of " + c
        case (Some(ci), _) => " of " + ci + country.map(", " + _).getOrElse("")
        case _ => ""
      })
    }

    withMob("elder") { case mob: NPCMob =>
      mob.getSpriter.setSheetRow(0)
      cpsPass
    }

    elderD.emoteSayRef("glitch", "story/fridge:elder2", creepy)

    var compassioned = false

    // Sparing the elder ends this select early; otherwise elderFight runs until its two phases
    // end.
    withMob("elder") { case _: NPCMob =>
      select(
        () => {
          val elder = findMob("elder")
          if (elder.isDefined && elder.get.asInstanceOf[NPCMob].isCompassioned)
          {
            compassioned = true
            Some()
          }
          else None
        },
        () => {
          elderFight
          Some()
        }
      )
    }

    if (compassioned) {
      withWorldFrozen { withMob("elder") { case eMob: NPCMob =>
        eMob.getSpriter.setSheetRow(1)
        sleep(500)
        setQuestFlag("elderSaved", true)
        PlatformAPI.setAchievement("save_elder")
        dialogue().sayRef("story/fridge:elderSaved")
        playSound("power_voop")
        eMob.getSpriter.setTransparent(true)
        sleep(500)
        getScene.removeMob(eMob)
      }}
    }
    else cpsPass

    // Wait until the elder is gone
    while (findMob("elder").isDefined) nextFrame
  }

  /**
   * The target position is read once, so all 14 fireballs, fired 100 ms apart, aim at where the
   * player stood at the start.
   */
  def fireballAttack(targetMob: PlayerMob) = {
    val target = targetMob.getPosition
    cpsIterable(0 until 14).cforeach { i =>
      sleep(100)
      withMob("elder") { case mob: NPCMob =>
        val fire = startNPC(classOf[ElderFireball], target)
        fire.setDirectionFacing(mob.getDirectionFacing)
        fire.setPosition(mob.getPosition.add(
            mob.getDirectionFacing.toVec2D.multiply(0.25)))
        playSound("fireball")
      }
    }
  }

  def teleportOut() = {
    withMob("elder") { case mob: NPCMob =>
      mob.getSpriter.setSheetRow(1)
      mob.changed
      sleep(250)
      mob.getSpriter.setTransparent(true)
      mob.changed
      sleep(250)
      // The elder is parked off-screen instead of removed, so findMob("elder") keeps finding it
      // and the phase checks do not end.
      mob.setPosition(new Vec2D(-3,-3))
    }
  }

  /**
   * Half the time a new x is chosen with y kept, otherwise a new y with x kept. It redraws until
   * the new value is more than 3 units from the player; x ranges over [2, width-2) and y over [1,
   * height-1).
   */
  def randomTeleportPos(target: PlayerMob) = {
    if (Math.random < 0.5) {
      var x = target.getX
      var y = target.getY
      while (Math.abs(x - target.getX) <= 3)
        x = Math.random*(getScene.getWidth-4) + 2
      new Vec2D(x,y)
    }
    else {
      var x = target.getX
      var y = target.getY
      while (Math.abs(y - target.getY) <= 3)
        y = Math.random*(getScene.getHeight-2) + 1
      new Vec2D(x,y)
    }
  }

  def teleportIn(target: PlayerMob) = {
    withMob("elder") { case mob: NPCMob =>
      mob.setPosition(randomTeleportPos(target))
      mob.setDirectionFacing(target.getPosition.subtract(mob.getPosition).nearestCardinalDirection)
      mob.getSpriter.setTransparent(true)
      mob.getSpriter.setSheetRow(1)
      sleep(250)
      mob.getSpriter.setTransparent(false)
      mob.changed
      sleep(250)
      mob.getSpriter.setSheetRow(0)
      mob.changed
    }
  }

  def teleportInTo(target: Vec2D, dir: Direction) = {
    withMob("elder") { case mob: NPCMob =>
      mob.setPosition(target)
      mob.setDirectionFacing(dir)
      mob.getSpriter.setTransparent(true)
      mob.getSpriter.setSheetRow(1)
      sleep(250)
      mob.getSpriter.setTransparent(false)
      mob.changed
      sleep(250)
      mob.getSpriter.setSheetRow(0)
      mob.changed
    }
  }

  /**
   * A player counts as at the top when within the first two rows (y <= 2).
   */
  def findPlayerAtTop() = getPlayerMobs.find(_.getY <= 2)

  /**
   * Never returns by itself; the phase-two select in elderFight ends it once the hit count or the
   * elder's presence changes.
   */
  def firewaveAttack() = {
    var moveDir = Direction.E
    while (true) {
      withMob("elder") { case mob: NPCMob =>
        val threat = findPlayerAtTop
        if (threat.isDefined) {
          if (threat.get.getX < mob.getX) {
            mob.setDirectionFacing(Direction.W)
            fireballAttack(threat.get)
          } else {
            mob.setDirectionFacing(Direction.E)
            fireballAttack(threat.get)
          }
        } else {
          // With no player at the top, the elder patrols sideways and fires south every 100 ms
          // until a player reaches the top.
          select(
            () => {
              if (findPlayerAtTop.isDefined) Some()
              else None
            },
            () => {
              mob.setDirectionFacing(Direction.S)
              while (true) {
                val nextPos = mob.getPosition.add(moveDir.toVec2D)
                // Reverses direction when a full step would leave the scene, although each move is
                // only a quarter step.
                if (nextPos.x < 0 || nextPos.x > getScene.getWidth)
                  moveDir = moveDir.opposite
                else
                  mob.setPosition(mob.getPosition.add(moveDir.toVec2D.multiply(0.25)))
                nextFrame
              }
              None
            },
            () => {
              sleep(100)
              val fire = startNPC(classOf[ElderFireball])
              fire.setDirectionFacing(mob.getDirectionFacing)
              fire.setPosition(mob.getPosition.add(
                  mob.getDirectionFacing.toVec2D.multiply(0.25)))
              playSound("fireball")
              None
            }
          )
        }
      }
    }
  }

  def elderFight() = {

    // The permafires are removed and the elder turned EVIL before the first attack.
    findMobs("permafire").foreach(mob => getScene.removeMob(mob))
    findMob("elder").get.setAlignment(Alignment.EVIL)

    var target: PlayerMob = getPlayerMob
    // Phase one spell: Teleports in, fires 14 fireballs in a row
    select(
      () => {
        // Phase one repeats until the elder has taken 5 hits or is gone.
        if (findMob("elder").isDefined && elderHits < 5) None
        else Some()
      },
      () => {
        fireballAttack(target)
        sleep(500)
        teleportOut
        sleep(500)
        // Each teleport picks a new target at random from the current players.
        target = RandUtil.uniformChoice(new Random, getPlayerMobs)
        teleportIn(target)
        sleep(500)
        None
      }
    )

    // Phase two spell: Fire waves
    select(
      () => {
        if (findMob("elder").isDefined && elderHits < elderMaxHits) None
        else Some()
      },
      () => {
        teleportOut
        sleep(500)
        // Phase two always starts at the top center, facing south.
        teleportInTo(new Vec2D(getScene.getWidth/2.0,1), Direction.S)
        firewaveAttack
        None
      }
    )

    // Once phase two ends, the elder is set to zero hearts and state -1.
    withMob("elder") { case mob: NPCMob =>
      mob.setHearts(0)
      mob.getSpriter.setSheetRow(1)
      mob.setState(-1)
    }
  }
}
