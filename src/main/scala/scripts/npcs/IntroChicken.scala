/*
 * Scripts a chicken NPC for an intro scene. The base script sets its sprite, speed and tag, and
 * removes it once a quest flag is set. The subclass takes an entry direction as its first
 * argument, enters from just outside that edge, calls to the player twice and walks back out the
 * same way.
 */
package scripts.npcs

import net.bytten.gameutil.{Vec2D, Direction}
import net.bytten.inceptus.model.mob.NPCMob.Physicalness
import net.bytten.inceptus.scripting.NPCScript

class IntroChickenNoBehavior extends NPCScript {
  def initNPC() {
    npc.setDirectional(true)
    npc.setBaseSpeed(npc.getBaseSpeed * 2)
    npc.setTags(Array("introchicken"))
    sprite.setSheetName("pet-chicken")
    sprite.setSheetRow(1)

    // Once "seenElderCorpse" is set, the chicken is dropped from the scene during setup.
    if (questFlag("seenElderCorpse"))
      getScene.removeMob(npc.id)
  }
  def behavior() {}
}

class IntroChicken extends IntroChickenNoBehavior {
  def direction = arg[Direction](0)

  override def initNPC() {
    super.initNPC()
    if (npc != null)
      npc.setPhysicalness(Physicalness.ETHEREAL)
  }

  /**
   * Places the mob half a unit outside the named edge; for example, N on a scene of width 10 gives
   * (5, -0.5).
   */
  def initialPosition = direction match {
    case Direction.N =>
      new Vec2D(getScene.getWidth/2, -0.5)
    case Direction.E =>
      new Vec2D(getScene.getWidth+0.5, getScene.getHeight/2)
    case Direction.S =>
      new Vec2D(getScene.getWidth/2, getScene.getHeight+0.5)
    case Direction.W =>
      new Vec2D(-0.5, getScene.getHeight/2)
  }

  def setInitialPosition(): Unit =
    npc.setPosition(initialPosition)

  override def behavior() = initially {
    nextFrame()
    setInitialPosition()
    npc.setDirectionFacing(direction.opposite)

    // A pending "stop" makes the chicken wait for "go" before entering; otherwise it just sleeps
    // 500.
    if (npc.getMessages.contains("stop")) {
      // Hold still until told to go, then leap back to the entry point
      while (!npc.getMessages.contains("go"))
        nextFrame()
      // The mob is physical only for the leap and turns ethereal again straight after.
      npc.setPhysicalness(Physicalness.PHYSICAL)
      leapTo(initialPosition)
      npc.setDirectionFacing(direction.opposite)
      npc.setPhysicalness(Physicalness.ETHEREAL)
    } else sleep(500)

    moveNPC(direction.opposite, 2.0)
    jump()
    jumpAndWait()
    turnToFace(getPlayerMob.getPosition)
    playSound("chicken_call")
    jumpAndWait()
    playSound("chicken_call")
    npc.setDirectionFacing(direction)
    jump()
    moveNPC(direction, 3.0)
    // After walking 3.0 back toward its entry edge, the chicken removes itself.
    getScene.removeMob(npc.id)
  }
}
