/* Stand-in for the engine's script members that the story scripts call (part of AdvancedScript):
 * timing helpers, fades, teleports, NPCs started by a script, mob moves and effects. What the game
 * would show is printed as one line. */
package net.bytten.inceptus.scripting

import scala.util.continuations._
import scala.collection.JavaConverters._
import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.model.{GameObject, Scene}
import net.bytten.inceptus.model.mob.{Mob, NPCMob, ParticleEffectMob, PetMob}
import net.bytten.inceptus.logic.layer.{FadeLayer, TextBoxLayer}
import net.bytten.inceptus.view.Spriter

trait StoryScripting {
  this: AdvancedScript[_ <: GameObject] =>

  type Dialogue = net.bytten.inceptus.logic.layer.Dialogue

  /** Plays that music while body runs, then the scene's music again. */
  def withMusic[A](id: String)(body: => A @cpsParam[Unit, Unit]): A @cpsParam[Unit, Unit] = {
    val scene = getScene
    val before = scene.getMusic
    scene.setMusic(id)
    val r = body
    scene.setMusic(before)
    shiftUnit[A, Unit, Unit](r)
  }

  /** A plain fade for the teleports (read by the transition only, which is not drawn here). */
  var plainFadeTeleport = false

  /** The engine's clock in whole milliseconds. */
  def now: Long = getEngine.getTime.toLong

  /** Unglitches the scene's blocks and the players. */
  def resetGlitchiness(): Unit = {
    for (x <- 0 until getScene.getWidth; y <- 0 until getScene.getHeight) getScene.getBlock(x, y).setGlitch(false)
    getScene.getPlayerMobs.asScala.foreach(_.setGlitched(false))
  }

  def showText(text: String, color: String): Unit = TextBoxLayer.show(getEngine, "text " + color, text)

  /** Starts a fade of the screen to (or from) the colour over the duration; the script goes on. */
  def fadeOut(duration: Double, color: Int): Unit = getEngine.print("fade", "out " + duration.toLong + "ms 0x" + color.toHexString)
  def fadeIn(duration: Double, color: Int): Unit = getEngine.print("fade", "in " + duration.toLong + "ms 0x" + color.toHexString)
  def fadeIn(duration: Double): Unit = fadeIn(duration, 0)

  /** Waits that many frames. */
  def sleepTicks(n: Int): Unit @cpsParam[Unit, Unit] = {
    var i = 0
    while (i < n) { i += 1; nextFrame() }
  }

  def dialogue(portrait: String, emote: String): Dialogue = dialogue(portrait + ":/" + emote)

  /** A new NPC in the scene running that script with the args; its script starts on the next frame. */
  def startNPC(cls: Class[_ <: NPCScript], args: Any*): NPCMob = {
    val npc = new NPCMob(getScene.makeMobId())
    npc.setPosition(getAttachedToPosition)
    val hook = new ScriptHook(npc, cls, args.map(_.asInstanceOf[AnyRef]).toArray)
    npc.setScript(hook)
    npc.startedBy = this
    getScene.addMob(npc)
    hook.startScript(getWorld, getScene, getActivator)
    initStarted(npc)
    npc
  }

  /** Starts a script on the scene. */
  def startScript(cls: Class[_], args: Any*): Unit =
    new ScriptHook(getScene, cls, args.map(_.asInstanceOf[AnyRef]).toArray).startScript(getWorld, getScene, getActivator)

  /** Moves the player to the scene ("*" is the current world's normalized name), at pos or, with
   * none, where they stand; onLoad runs on the new scene. */
  def teleport(sceneId: String, pos: Vec2D, onLoad: Scene => Unit): Unit @cpsParam[Unit, Unit] = {
    teleport(sceneId, pos)
    if (onLoad != null) onLoad(getScene)
    nextFrame()
  }

  def earthquake(): Unit @cpsParam[Unit, Unit] = { nonBlockingEarthquake(); sleep(1000) }
  /** An earthquake that way: "[effect] earthquake dir". */
  def earthquake(dir: net.bytten.gameutil.Direction): Unit @cpsParam[Unit, Unit] = {
    getEngine.print("effect", "earthquake " + dir); sleep(1000)
  }
  def nonBlockingEarthquake(): Unit = getEngine.print("effect", "earthquake")
  /** An earthquake that way for ms, with or without its sound. */
  def nonBlockingEarthquake(dir: net.bytten.gameutil.Direction, ms: Int, sound: Boolean): Unit =
    getEngine.print("effect", "earthquake " + dir)
  def earthquakeTeleport(sceneId: String): Unit @cpsParam[Unit, Unit] = { earthquake(); teleport(sceneId) }

  /** Keeps this script running in the scene the player moved to. */
  def moveScript(scene: Scene): Unit = stickToPlayer = true

  def findMobs(tag: String): List[Mob] = getScene.getMobs.asScala.filter(_.getTags.contains(tag)).toList

  /** The random town NPCs (tag `random`) are gone. */
  def clearRandomTownNPCs(): Unit = for (m <- findMobs("random")) getScene.removeMob(m.id)

  def movePetTo(pet: PetMob, pos: Vec2D): Unit @cpsParam[Unit, Unit] = walkMob(pet, () => pos)
  /** Walks the mob out over the nearest edge of the scene; it is gone. */
  def walkOff(m: Mob): Unit @cpsParam[Unit, Unit] = {
    val p = m.getPosition
    val sc = getScene
    val to = Seq(new Vec2D(-1, p.y), new Vec2D(sc.getWidth + 1, p.y), new Vec2D(p.x, -1), new Vec2D(p.x, sc.getHeight + 1))
      .minBy(_.distanceTo(p))
    walkMob(m, () => to)
    getScene.removeMob(m.id)
  }
  def leapOff(m: Mob): Unit @cpsParam[Unit, Unit] = { jump(m); walkOff(m) }
  /** The scene's edge stands in for the room's walls: it stops a physical mob, but not an ethereal
   * NPC or a mob put in the scene from outside it. */
  def mayLeaveScene(m: Mob): Boolean = m.addedOffScene || (m match {
    case n: net.bytten.inceptus.model.mob.NPCMob => n.getPhysicalness == net.bytten.inceptus.model.mob.NPCMob.Physicalness.ETHEREAL
    case _ => false
  })
  /** Moves the mob by vel; false (and no move) where that would leave the scene, but over an edge
   * linked to another scene (an exit). */
  def stepMobBy(m: Mob, vel: Vec2D): Boolean = {
    val next = m.getPosition.add(vel)
    val sc = getScene
    def exit(d: Direction) = sc.getExit(d) != null
    val ok = mayLeaveScene(m) || (next.x >= 0 || exit(Direction.W)) && (next.y >= 0 || exit(Direction.N)) &&
      (next.x <= sc.getWidth || exit(Direction.E)) && (next.y <= sc.getHeight || exit(Direction.S))
    if (ok) m.setPosition(next)
    ok
  }

  /** A puff of particles at pos. */
  def burst(pos: Vec2D): ParticleEffectMob = {
    val p = new ParticleEffectMob(getScene.makeMobId(), 0)
    p.setPosition(pos)
    getScene.addMob(p)
    p
  }

  /** A sprite animation lasts this long: there is no art to time it by. */
  val AnimationMs = 400.0
  /** Runs f when the sprite's animation ends (f may also give a function to run). */
  def onAnimationFinish(s: Spriter)(f: => Any): Unit = fork {
    sleep(AnimationMs)
    f match { case g: Function0[_] => g(); case _ => }
    ()
  }
  def onAnimationFinish(s: Spriter, f: () => Unit)(implicit d: DummyImplicit): Unit = onAnimationFinish(s)(f)
  def waitForAnimation(s: Spriter): Unit @cpsParam[Unit, Unit] = sleep(AnimationMs)

  /** Runs body once a frame for ms milliseconds. */
  def forMillis(ms: Double)(body: => Any @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] =
    forMillisArg(ms)(_ => body)
  /** Runs f once a frame for ms milliseconds with the time since the start. */
  def forMillisArg(ms: Double, f: Long => Any @cpsParam[Unit, Unit])(implicit d: DummyImplicit): Unit @cpsParam[Unit, Unit] =
    forMillisArg(ms)(f)
  def forMillisArg(ms: Double)(f: Long => Any @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    val start = getEngine.getTime
    while (getEngine.getTime - start < ms) {
      f((getEngine.getTime - start).toLong)
      nextFrame()
    }
  }
  /** Runs f once a frame for ms milliseconds with the time since the last frame. */
  def forMillisDt(ms: Double)(f: Long => Any @cpsParam[Unit, Unit]): Unit @cpsParam[Unit, Unit] = {
    var last = getEngine.getTime
    forMillisArg(ms) { _ =>
      val t = getEngine.getTime
      f((t - last).toLong)
      last = t
    }
  }
  /** Runs f once a frame with the time since the start until it gives Some. */
  def doWithTimeWhile[A](f: Double => Option[A] @cpsParam[Unit, Unit]): Option[A] @cpsParam[Unit, Unit] = {
    val start = getEngine.getTime
    var r: Option[A] = None
    while (r.isEmpty) {
      r = f(getEngine.getTime - start)
      if (r.isEmpty) nextFrame() else cpsPass()
    }
    r
  }
  /** Runs f once a frame with the time since the last frame until it gives Some. */
  def doWithDtWhile[A](f: Double => Option[A] @cpsParam[Unit, Unit]): Option[A] @cpsParam[Unit, Unit] = {
    var last = getEngine.getTime
    doWithTimeWhile { _ =>
      val t = getEngine.getTime
      val r = f(t - last)
      last = t
      r
    }
  }
}
