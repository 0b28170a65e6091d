/*
 * Scripted memory cutscene in two scenes: Memory1 plays the Lenna scene, then teleports to the
 * "azraflail-room" child scene and plays the Azraflail scene. The companion object holds the NPC
 * scripts those scenes spawn. One script makes memories orbit a point and then fly outward, one
 * throws a scythe that slows and returns, and one shows a boss body that changes sheet row after
 * three seconds. Scenes run as blocking scripts on sleep, nextFrame and animation-finish
 * callbacks, so each wait loop advances one frame per pass.
 */
package scripts.story

import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.logic.layer.FadeLayer
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.model.screeneffect.EffectWithDuration
import net.bytten.inceptus.model.screeneffect.ShakeScreenEffect
import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.util.IdUtils
import net.bytten.inceptus.view.ITweakable.AnimKind.FORWARDS
import net.bytten.inceptus.view.ITweakable.AnimKind.LOOP
import scripts.story.misc.FakeMemory
import scripts.story.misc.FakePower
import scripts.story.misc.MemoryScript
import scripts.story.Memory1._

object Memory1 {
  class SpinningMemory extends FakeMemory {
    def center = arg[Vec2D](1)

    var angle = 0.0
    var distance = 0.0
    var startTime = 0l

    override
    def initNPC {
      super.initNPC
      startTime = now
      // Memories are spaced π/4 apart by index, so index 2 starts at π/2 and eight indices fill
      // the circle.
      angle = math.Pi/4 * index
      npc.setPosition(center)
    }

    override
    def behavior() = passively {
      val time = now - startTime
      val t = math.min(time, 2000)
      // While t is under 2000 ms the sine and cosine make the motion wobble. Once t is capped,
      // sin(4π)=0 and cos(4π)=1, so each frame adds a steady 0.025 to distance and π/30 to angle.
      distance += 0.05 * (0.5 + math.sin(t / 1000.0 * math.Pi * 2))
      angle += math.Pi/45 * (0.5 + math.cos(t / 1000.0 * math.Pi * 2))
      // Phases by elapsed time: before 2500 ms the orbit plays its sound every frame. From 2500 to
      // 3000 ms the radius shrinks to zero. After 3000 ms the radius is rebuilt linearly, so at
      // 3500 ms the distance is 20.
      if (time > 3000) {
        distance = 10*(time - 3000) / 250.0
        angle += ((time - 3000) / 400.0) * math.Pi/45
        if (time < 4000) playSound("power_voop")
      }
      else if (time > 2500)
        distance *= 1 - ((time - 2500) / 500.0)
      else
        playSound("power_voop2")
      npc.setPosition(center.add(
          distance*math.sin(angle),
          distance*math.cos(angle)))
    }
  }

  class Scytherang extends NPCScript {
    override
    def initNPC {
      npc.setDirectional(false)
      npc.setTags(Array("scythe"))
      npc.setAnimateRegardless(true)
      sprite.setSheetName("npcs/scythe")
      sprite.setSheetRow(0)
      // Upward velocity 0.5 against acceleration −0.01 stops after 50 physics steps and then
      // reverses. That is why the scythe reaches the power and later comes back to the caster.
      npc.setPhysics(npc.getPhysics
        .setVelocity(new Vec2D(0, 0.5))
        .setAcceleration(new Vec2D(0, -0.01)))
    }

    override
    def behavior() = {}
  }

  class FakeAzraflail extends NPCScript {
    override
    def initNPC {
      npc.setDirectional(false)
      npc.setTags(Array("azraflail"))
      npc.setAnimateRegardless(true)
      sprite.setSheetName("boss/azraflail/body")
      sprite.setSheetRow(0)
    }

    override
    def behavior() = passively {
      sleep(3000)
      sprite.setSheetRow(4)
      cpsPass
    }
  }
}
class Memory1 extends MemoryScript(1) {

  override
  def runMemory() = {
    runLennaScene()

    teleport(IdUtils.childSceneId(memoryMap, "azraflail-room"))
    runAzraflailScene()

  }

  def runLennaScene() = {

    val mob = findMob("aalenna").get
    mob.setAnimateRegardless(true)
    val sprite = mob.getSpriter

    val d = dialogue("/dialogue/archangellenna.json", "cloaked")
    sleep(1000)
    d.sayRef("story/memory1:0"); sleep(500)

    sprite.setSheetRow(2)
    sprite.setAnimationKind(FORWARDS)
    // The callback swaps in the looping row once the forward animation ends, and the script
    // carries on without waiting for it.
    onAnimationFinish(sprite) {
      sprite.setSheetRow(3)
      sprite.setAnimationKind(LOOP)
    }
    sleep(600)

    playSound("power_voop3")
    sleep(1400)
    d.sayRef("story/memory1:1")
    d.sayRef("story/memory1:2"); sleep(500)

    sprite.setSheetRow(4)
    sprite.setAnimationKind(FORWARDS)
    onAnimationFinish(sprite) {
      sprite.setSheetRow(1)
      sprite.setAnimationKind(LOOP)
    }

    val power = startNPC(classOf[FakePower], 3)
    val targetPos = mob.getPosition.add(0, 2.5)
    val tween = 0.07
    power.setPosition(mob.getPosition.add(1.25, 0))
    power.setZ(1.25)
    power.setZVelocity(power.getJumpVelocity())
    playSound("falling")

    // Drift the falling power toward its landing spot until it hits the ground
    while (!power.isGrounded) {
      nextFrame()
      // Each frame covers 7% of the remaining gap, so the power never quite arrives and is snapped
      // to targetPos after landing.
      power.setPosition(power.getPosition add
        ((targetPos subtract power.getPosition) multiply tween))
    }
    playSound("bounce_item")
    power.setPosition(targetPos)
    sleep(1000)

    // Null marks a scythe that has not spawned yet. It is assigned inside the animation callback,
    // so the loop below polls until that callback has run.
    var scythe: NPCMob = null
    sprite.setSheetRow(5)
    sprite.setAnimationKind(FORWARDS)
    onAnimationFinish(sprite) {
      sprite.setSheetRow(6)
      sprite.setAnimationKind(LOOP)

      scythe = startNPC(classOf[Scytherang])
      scythe.setPosition(mob.getPosition)
      playSound("katana_sword_swing")
    }

    while (scythe == null) nextFrame()

    // Wait for the scythe to reach the power
    while (scythe.getPosition.distanceTo(power.getPosition) > 0.5) nextFrame()

    getScene.removeMob(power.id)
    getScene.setScreenEffect(new EffectWithDuration(100,
        getScene,
        new ShakeScreenEffect(getScene, 4, 2.5, Direction.E)))

    // One SpinningMemory is started per dungeon index, each orbiting the freed power's position.
    0 until NumDungeons foreach {
      startNPC(classOf[SpinningMemory], _, power.getPosition) }
    playSound("powerfreed")
    getEngine.pushLayer(new FadeLayer(getEngine,
        1365, -1, 0.25))
    waitUntilTop

    // Wait for the scythe to come back
    while (scythe.getPosition.distanceTo(mob.getPosition) > 0.5) nextFrame()

    getScene.removeMob(scythe.id)

    sprite.setSheetRow(7)
    sprite.setAnimationKind(FORWARDS)
    onAnimationFinish(sprite) {
      sprite.setSheetRow(1)
      sprite.setAnimationKind(LOOP)
    }
    sleep(5000)
  }

  def runAzraflailScene() = {

    val e0 = startNPC(classOf[FakeMemory], 0)
    e0.setPosition(new Vec2D(30,9))

    var pos = e0.getPosition
    val targetPos = new Vec2D(10,4.5)
    val displ = targetPos subtract pos
    val speed = 0.25
    var done = false
    val startTime = now

    while (!done) {
      val elapsed = now - startTime

      // The memory steps 0.25 along the straight line from (30,9) to (10,4.5), which is 20.5 long,
      // so it takes about 82 frames.
      val nextPos = pos add (displ.unit multiply speed)
      // A non-positive dot product means the next step would reach or pass the target, so the
      // memory stops exactly on it.
      if (((nextPos subtract targetPos) dot (pos subtract targetPos)) <= 0) {
        done = true
        pos = targetPos
      } else {
        pos = nextPos
      }
      // The bob of ±0.25 at four cycles per second is applied only on display, so pos stays on the
      // straight path.
      e0.setPosition(pos.add(0, 0.25*math.sin(elapsed/1000.0*math.Pi*8)))

      playSound("power_voop2")
      nextFrame()
    }

    // The boss appears where the memory came to rest.
    val azraflail = startNPC(classOf[FakeAzraflail])
    azraflail.setPosition(pos)

    getScene.removeMob(e0)

    playSound("introfade")
    getEngine.pushLayer(new FadeLayer(getEngine,
        1365, -1, 0.25))
    waitUntilTop
    sleep(3000)
  }
}
