/*
 * Scripts the first phase of a boss fight and drives it step by step from run(). It waits for a
 * player to enter, then turns off saving, warping and pets. It plays an intro with title cards, a
 * warp into a self-linked arena and the fridge NPC's arrival. Next it runs a timed glitch spread
 * alongside projectile spawns, then clears what the players hold and starts FridgeBattlePart2.
 * Waits such as nextFrame and sleep pause only this script. The companion object holds an NPC that
 * carries an item sprite from the player to the fridge.
 */
package scripts.boss

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Direction._
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.ImageOverlayLayer
import net.bytten.inceptus.model._
import net.bytten.inceptus.model.mob.{Mob, NPCMob}
import net.bytten.inceptus.scripting.{NPCScript, AdvancedScript}
import net.bytten.inceptus.view.Pictures
import scala.collection.JavaConversions.collectionAsScalaIterable
import scala.math._
import scala.util.continuations.cpsParam

class FridgeBattlePart1 extends AdvancedScript[GameObject] with FridgeBattle {

  import scripts.boss.FridgeBattle._

  def run(): Unit @cpsParam[Unit,Unit] = {

    // make sure player has arrived
    while (!getPlayerMobs().find(p => p.getPosition.y <
        getScene.getHeight-2).isDefined)
      nextFrame()

    setup()

    runIntro()

    select(() => { spreadGlitches(); Some(()) },
           () => { spawnProjectile(); None })

    withPlayerFrozen {
      getPlayerMobs().foreach(pm => {
        // Held items and queued actions are cleared so nothing carries over into the next part.
        pm.setHolding(null)
        pm.getActions.clear()
        pm.setState(11)
      })

      sleep(1000)
    }

    startPart(classOf[FridgeBattlePart2])
  }

  def setup() {
    getWorld().setSaveEnabled(false)
    getLocalPlayer().setWarpEnabled(false)
    getLocalPlayer().setPetsEnabled(false)
    getLocalPlayer().setInfiniteConsumables(true)

    // The item is taken here, and the intro later shows the Missinglasses NPC flying from the
    // player to the fridge.
    getInventory().remove(ItemRegistry.generate("MISSINGLASSES"))

    resetGlitchiness()
  }

  /**
   * Reads image (optional, null when absent), duration, fades and text from JSON, then pushes an
   * overlay and blocks in waitUntilTop; with linger the image stays drawn at the origin
   * afterwards.
   */
  def showTitleCard(path: String, linger: Boolean) = {
    val loader = Assets.getInstance().getLoader(classOf[JSONLoader])
    val config = loader.get(path)
    val image = if (config.has("image"))
                  new Pictures.Image(config.getString("image"))
                else null
    val duration = config.getDouble("duration")
    val fadeIn = config.getDouble("fadeIn")
    val fadeOut = config.getDouble("fadeOut")

    val layer = new ImageOverlayLayer(getEngine, image, duration, fadeIn,
        fadeOut)
    layer.setText(config.getString("text"))
    getEngine().pushLayer(layer)
    waitUntilTop()

    if (linger) {
      getScene().addTopImageLayer(new Scene.ImageLayer(image, new Vec2D(0,0), null, false))
    }
  }

  def runIntro() = {
    withPlayerFrozen {
      getScene().setMusic("8fridge")
      playSound("fridge_encounter_glitch")

      showTitleCard("/sprites/boss/fridge/title.json", true)

      sleep(200)
      getPlayerData().setForceGlitch(true)
    }

    withWorldFrozen {
      dungeon9Warp("8fridge_spawn", (s: Scene) => {
        s.setMusic("8fridge")
        getPlayerMobs().foreach(pm => {
          pm.setZ(getScene().getHeight)
          pm.setDirectionFacing(S)
          pm.setAffectedByGravity(false)
        })

        Direction.CARDINALS.foreach(d =>
          s.setSceneLink(d, s.id, true))
      })

      // We're really in!
      getPlayerData().setForceGlitch(false)
    }

    val fridge = startNPC(classOf[FridgeNPC])
    fridge.setAlignment(Mob.Alignment.EVIL)
    // The fridge starts one row below the bottom edge, and moveMob N 3 brings it to y = height-2.
    fridge.setPosition(new Vec2D(5.5, getScene().getHeight+1))

    withPlayerFrozen {
      sleep(500)

      moveMob(fridge, N, 3)
      lockDoors()

      getPlayerMobs().foreach(_.setAffectedByGravity(true))
      playSound("falling")
      while (getPlayerMob().getZ > 1)
        nextFrame()

      earthquake(S)

      startNPC(classOf[FridgeBattlePart1.Missinglasses])

      showTitleCard("/sprites/boss/lenna/title.json", false)

      fridgeD.emoteSayRef("archangellenna", "story/fridge:intro")
    }

    getScene().setMusic("8fridge")
  }

  def spreadGlitches() = {
    val duration = 15000
    forMillisArg(duration, t => {
      // Radius in normalized units runs from sqrt(2) at t=0 to 0.75*sqrt(2) ≈ 1.06 at 500 ms, then
      // down to 0 at 15000 ms.
      val radius = if (t <= 500)
        (1.0 - 0.25 * (t + 0.0) / 500) * sqrt(2.0)
      else
        (0.75 - 0.75 * (t - 500.0) / (duration - 500)) * sqrt(2.0)
      for (tx <- 0 until getScene().getWidth;
           ty <- 0 until getScene().getHeight) {
        val hw = getScene().getWidth()/2.0
        val hh = getScene().getHeight()/2.0
        // Tile centres map into (-1,1); for width 11, hw=5.5 and tx=0 gives px=5/5.5≈0.91.
        val px = (hw - tx - 0.5) / hw
        val py = (hh - ty - 0.5) / hh

        val pr = math.sqrt(px * px + py * py)

        // Tiles on or outside the circle are glitched and never cleared here, so the glitch closes
        // inward.
        if (pr >= radius)
          getScene().getBlock(tx, ty).setGlitch(true)
      }
    })
  }

  def spawnProjectile() = {
    val p = startNPC(classOf[FridgeProjectile])
    val dir = if (random < 0.5) W else Direction.E
    p.setDirectionFacing(dir)
    // Spawns just off the west or east edge, with y uniform in [1, height-1).
    p.setPosition(new Vec2D(
      if (dir == Direction.E) -1 else getScene().getWidth + 1.0,
      random * (getScene().getHeight-2) + 1.0))

    sleep(100)
  }

}
object FridgeBattlePart1 {

  class Missinglasses() extends NPCScript {

    override def initNPC() = {
      npc.setTags("missinglasses")
      npc.setHasSoul(false)
      npc.setPhysicalness(NPCMob.Physicalness.ETHEREAL)
      npc.setAnimateRegardless(true)
      npc.setAffectedByGravity(false)

      sprite.setSheetName("items/wideitems")
      sprite.setSheetRow(11)
    }

    def fridge = findMob("fridge")

    override def behavior() = {
      initially {
        npc.setPosition(getPlayerMob().getPosition)
        playSound("lose_coin")

        val start = now
        var speed = 0.0
        val baseSpeed = 0.1875
        while (!isOutsideScene(2.0)) {
          val t = now - start

          // Bobs Z between 0.25 and 0.75 with a 500 ms period.
          npc.setZ(0.5 + 0.25 * sin(t / 1000.0 * 4 * math.Pi))

          fridge match {
            case Some(fridge) => {
              // Within one step of the fridge it counts as delivered and removes itself.
              if (npc.getPosition.distanceTo(fridge.getPosition) <= speed) {
                playSound("pickup_generic")
                getScene().removeMob(npc)
              } else {
                // Near the fridge it closes 15% of the gap each frame instead of moving at
                // constant speed.
                if (fridge.getPosition.distanceTo(npc.getPosition) < 2) {
                  // rubber band to fridge
                  npc.setPosition(npc.getPosition.add(
                    fridge.getPosition.subtract(npc.getPosition)
                                      .multiply(0.15)
                  ))
                } else {
                  val dir = fridge.getPosition.subtract(npc.getPosition)
                                               .unit
                  npc.setPosition(npc.getPosition.add(dir.multiply(speed)))
                }
              }
              // Speed eases toward 0.1875 by 5% of the difference per frame: 0.0094, then about
              // 0.0183.
              speed += (baseSpeed - speed) * 0.05
            }
            // With no fridge found, it drifts west until it is 2 units outside the scene.
            case None => {
              // leave
              npc.setPhysics(npc.getPhysics.setVelocity(
                new Vec2D(-baseSpeed, 0)))
            }
          }

          nextFrame()
        }
        getScene().removeMob(npc)
      }
    }

  }

}
