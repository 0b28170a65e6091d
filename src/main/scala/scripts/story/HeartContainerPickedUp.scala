/*
 * Runs when a pickup mob is collected: it clears enemies, waits a frame, then gives the player the
 * element for this level, heals instead if the pickup was itself an element, or skips both.
 * Afterwards it starts the element's memory hook in story mode, teleports to onWin outside it, or
 * wins when onWin is null. In story mode, holding NumDungeons elements first plays gainPower3, an
 * orbit of FakeMemory NPCs that collapses into the POWER3 item.
 */
package scripts.story

import java.lang.Math.{max, sin, cos}

import net.bytten.gameutil.Direction
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}

import scala.util.continuations._
import scripts.story.misc.{FakeMemory, Power, Story}

class HeartContainerPickedUp
extends AdvancedScript[PickupMob]
with Story with Power {

  def level = arg[Int](0)
  def onWin = arg[String](1)

  def run() = {

    clearEnemies()

    val wasElement = getAttachedTo.getItem().id.startsWith("ELEMENT")
    // max clamps negative levels, so level -1 still yields "ELEMENT0".
    val elementItem = ItemRegistry.generate("ELEMENT"+max(level,0))

    // Wait a frame before handing out the element
    nextFrame

    if ((level < 0 && !isStoryMode) || getInventory.contains(elementItem)) {
      cpsPass
    } else {

      if (wasElement) {
        getPlayerMob(true).heal(1)
        cpsPass
      } else {
        givePlayer(elementItem)
      }
    }

    if (onWin != null) {
      if (isStoryMode) {
        if (elementsObtained == NumDungeons)
          gainPower3
        else
          cpsPass
        new ScriptHook(
          getPlayerMob,
          elementItem.getConfig.getString("memory"),
          onWin
        ).startScript(getWorld, getScene, getPlayerMob)
      } else {
        teleport(onWin)
      }
    } else {
      win
    }
  }

  def gainPower3() = {
    withPlayerFrozen {
      getPlayerMob.setDirectionFacing(Direction.S)
      getPlayerMob.setState(2)

      val elements = for (i <- 0 until NumDungeons)
        yield startNPC(classOf[FakeMemory], i)

      playSound("power_voop")

      val maxRadius = 4d
      // Spaces the NumDungeons elements evenly around the circle.
      val angSep = 2*Math.PI / elements.size
      var radius = 0d
      var center = getPlayerMob.getPosition
      var angVel = 2*Math.PI

      // The first closure drives the shared radius, center and angVel over three seconds and
      // returns Some(true); the second repositions every element from those vars each tick,
      // returning None.
      select (
        () => {
          forMillisArg(1000) { i =>
            radius = i*maxRadius/1000

            // Ramps angular speed from 2π to 3π rad/s; at i=500 it is 2.5π.
            angVel = 2*Math.PI + Math.PI*(i/1000d)
          }
          forMillisDt(1000) { dt =>
            // Raises the center 2 units per second while spin keeps accelerating.
            center = center.add(0d,-dt/500d)
            angVel += Math.PI*(dt/1000d)
          }

          playSound("power_voop2")

          forMillisArg(1000) { i =>
            radius = (1000 - i)*maxRadius/1000
          }

          Some(true)
        },
        () => doWithTimeWhile {
          t =>
        val tf = t/1000d
        for (i <- 0 until NumDungeons) {
          val e = elements(i)
          val a = angVel*tf + angSep*i
          e.setPosition(center.add(radius*sin(a),radius*cos(a)))
        }; None
      }
      )

      playSound("powerfreed")
      // Read before removal so POWER3 appears where the first element ended.
      val pos = elements(0).getPosition
      for (e <- elements) {
        getScene.removeMob(e)
      }

      val item = ItemRegistry.generate("POWER3")
      val power = new PickupMob(getScene.makeMobId(), item)
      power.setPosition(pos)
      power.setIgnoreEvilMobs(true)
      power.setFallFromSky(false)
      powerExit(power)
      grantPower(power)
      getScene.removeMob(power)
      givePlayer(item)

      getPlayerMob.setState(2)
      sleep(1000)
    }
  }
}
