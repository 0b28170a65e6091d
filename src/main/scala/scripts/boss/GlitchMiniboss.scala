/*
 * Runs a miniboss that copies the player's equipment and fights like them. It drops in from above
 * the scene, locks the edge doors once it lands, chases the player, and stays inside the walls.
 * When it dies it rises out of view, adds spawned mobs to the quest scene and removes itself. On
 * boards other than "coffee" it uses a fridge sprite with random animation instead of the player
 * sheet.
 */
package scripts.boss

import net.bytten.gameutil.{Direction,Rect2D,Vec2D}
import net.bytten.inceptus.item.{GameItem,ItemRegistry}
import net.bytten.inceptus.logic.mob.NPCMobLogic
import net.bytten.inceptus.model.mob.{Mob,NPCMob,Action}
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.util.Key
import net.bytten.inceptus.view.ITweakable
import scala.collection.JavaConversions._
import scala.util.continuations._

class GlitchMiniboss extends FakeHero {

  def isGlitch = getEngine().getConfig().getBoardId() != "coffee"

  def equipmentKey = arg[GameItem](0)
  def spawns = arg[java.util.List[Mob]](1)
  def level = arg[Int](2)

  /**
   * With no player mob the target is the NPC's own position, so hasArrived is true at once
   * (distance 0) and the NPC stays put.
   */
  protected val pathingCallback = new NPCMobLogic.IPathingCallback() {
    def getTarget = {
      if (getPlayerMob == null)
        npc.getPosition
      else
        getPlayerMob.getPosition
    }
    def hasArrived = getTarget.distanceTo(npc.getPosition) <= 1
    def onArrival {}
  }

  protected val personalityAStar = () => {
    val logic = getLogic(npc)
    logic.setPathingCallback(pathingCallback)
    // State 1 marks A* pathing as active; resetSprite puts the state back to 0.
    npc.setState(1)
  }

  override val personalities = List[()=>Unit](personalityAStar)

  /**
   * Builds the list once, when equipment is called, and returns a function that gives back that
   * same list. Bombs, mines, shields and items with no AI config are dropped. Any number of
   * sword-bound items becomes one STEEL_SWORD. The key is added last, so it sits at the head of
   * the list.
   */
  override def equipment = {
    var hasSword = false
    var result = List[GameItem]()
    for (item <- getInventory.getDenseView("equipment")) {
      if (item.id == "CROSS_BOMBS") {}
      else if (item.id == "MINES") {}
      else if (item.getBindSlots.contains(Key.ACTION_SWORD))
        hasSword = true
      else if (item.optAiConfig != null) {
        if (item.optAiConfig.getString("type") == "shield") {}
        else
          result ::= item
      }
    }
    for (item <- getInventory.getDenseView("equipmentPassive"))
      result ::= item
    if (hasSword)
      result ::= ItemRegistry.generate("STEEL_SWORD")
    result ::= equipmentKey
    () => result
  }
  override def damageable = true
  override def dieIfNoSkills = false
  override def compassionable = false

  override def getUsefulness(e: GameItem) =
    // Makes the key item five times as useful as other items when choosing what to use.
    super.getUsefulness(e) * (if (e == equipmentKey) 5 else 1)

  override def initNPC {
    super.initNPC
    npc.setMusic("boss")
    // Starts the NPC at the top of the scene; behavior waits for it to fall to 0.125 before
    // locking the doors.
    npc.setZ(getScene.getHeight)
    npc.setBaseSpeed(0.0625)
    npc.setBounds(new Rect2D(-.5,-.5,1,1))
    npc.setPhysicalness(NPCMob.Physicalness.PHYSICAL)
    // A player with 12 heart containers gives the boss 8 hearts, and one with 5 gives it 5.
    npc.setHearts(Math.min(getPlayerData.getHeartContainers, 8))
    if (isGlitch)
      sprite.setSheetName("npcs/8fridge")
    else
      sprite.setSheetName("player")
    setAnimationKind(ITweakable.AnimKind.LOOP)
  }

  override def resetSprite {
    npc.getActions.clear
    npc.getActions.add(new Action("touch"))
    setAnimateRegardless(false)
    npc.setHolding(null)
    npc.setState(0)
    setAnimationKind(ITweakable.AnimKind.LOOP)
    setSheetRow(0)
  }

  // Turns the floor blocks on the outer edges of the scene into locked doors
  def lockDoors() {
    for (x <- 0 until getScene.getWidth)
      // The step of height-1 makes the loop visit only the top row (0) and the bottom row
      // (height-1).
      for (y <- Range(0, getScene.getHeight, getScene.getHeight-1)) {
        val b = getScene.getBlock(x,y)
        if (b.isFloorMaybeScripted) {
          b.reset(42 + (if (y>0) 0 else 3))
          b.setExtra(3)
        }
      }
    for (y <- 0 until getScene.getHeight)
      for (x <- Range(0, getScene.getWidth, getScene.getWidth-1)) {
        val b = getScene.getBlock(x,y)
        if (b.isFloorMaybeScripted) {
          b.reset(42 + (if (x>0) 1 else 2))
          b.setExtra(3)
        }
      }
  }

  override def stepNPC(dir: Direction) = {
    val result = super.stepNPC(dir)
    if (npc.getX < 1)
      npc.setX(1)
    if (npc.getY < 1)
      npc.setY(1)
    // With a width of 16, x is held between 1 and 15 after each step.
    if (npc.getX > getScene.getWidth-1)
      npc.setX(getScene.getWidth-1)
    if (npc.getY > getScene.getHeight-1)
      npc.setY(getScene.getHeight-1)
    result
  }

  override def behavior {
    initially({
      waitUntil({() => npc.getZ <= .125})
      lockDoors()
    })
    super.behavior
  }

  override def windUp(skillType: String, e: GameItem) = sleep(500)

  override def setSheetRow(row: Int) {
    if (!isGlitch)
      sprite.setSheetRow(row)
  }

  override def setAnimationSlowness(s: Int) {
    if (!isGlitch)
      sprite.setAnimationSlowness(s)
  }

  override def setAnimationKind(k: ITweakable.AnimKind) {
    if (isGlitch)
      sprite.setAnimationKind(ITweakable.AnimKind.RANDOM)
    else
      sprite.setAnimationKind(k)
  }

  override def setAnimateRegardless(ar: Boolean) {
    npc.setAnimateRegardless(ar || isGlitch)
  }

  def nearPlayer(pos: Vec2D) = {
    var result: Boolean = false
    for (pm <- getPlayerMobs()) {
      if (pos.distanceTo(pm.getPosition) < 1.5)
        result = true
    }
    result
  }

  override def die: Unit @cpsParam[Unit,Unit] = {
    val questScene = getScene(Persist.Kind.QUEST)

    getScene(Persist.Kind.MAP)

    npc.setAffectedByGravity(false)
    playSound("head_respawn")
    npc.setZVelocity(1)

    // Waits until the NPC has risen above the scene height before placing any spawns.
    waitUntil({() => npc.getZ > getScene.getHeight})

    var count = 0
    for (spawn <- spawns) {
      // Below level 7, every spawn not within 1.5 of a player is added. From level 7 up, at most
      // two are added. Only spawns that are added count toward that limit.
      if ((level < 7 || count < 2) && !nearPlayer(spawn.getPosition)) {
        questScene.addMob(spawn)
        count += 1
      }
    }
    questScene.removeMob(npc.id)
    // Loops forever, so die never returns once the NPC has been removed.
    while (true)
      nextFrame
  }

  override def idle {
    // With the MISSINGLASSES key, each idle call flips the glitched look of the block under the
    // NPC.
    if (equipmentKey.id == "MISSINGLASSES") {
      val b = getScene.getBlockBounded(npc.getPosition.floor)
      b.setGlitchedGraphic(!b.isGlitchedGraphic)
    }
  }
}
