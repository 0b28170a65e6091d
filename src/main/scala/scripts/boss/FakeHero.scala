/*
 * Drives a boss NPC that fights with a list of equipment items supplied as a script argument,
 * choosing among skills the way a player might. Each pass of the passive loop rescans for nearby
 * threats, scores every usable item that is off cooldown, runs the best-scoring one and records
 * when it was used. If nothing scores above zero, the NPC flees a close threat or keeps walking
 * with its current movement routine, which is re-rolled at least every 3000 time units. Hurt,
 * compassion, death and "die" messages are handled in separate event cases. Skill functions are
 * typed @cps[Unit] so they can suspend through sleep and nextFrame partway through an action.
 */
package scripts.boss

import java.util.Arrays
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.gameutil._
import net.bytten.gameutil.algorithms.Collision2D
import net.bytten.gameutil.Direction._
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.logic.mob.effect.GrowthEffect
import net.bytten.inceptus.model.mob._
import net.bytten.inceptus.model.mob.effect.ActiveEffect
import net.bytten.inceptus.model.mob.ArrowMob.Kind
import net.bytten.inceptus.model.mob.LiftableObject.BOMB
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.NPCMob._
import net.bytten.inceptus.scripting.{NPCEvent,NPCScript}
import net.bytten.inceptus.util.Key
import net.bytten.json.JSONUtil._
import platform.PlatformAPI

import net.bytten.inceptus.view.ITweakable.AnimKind
import scala.collection.JavaConversions._
import scala.util.continuations._

class FakeHero extends NPCScript {

  /**
   * Positional script arguments; equipment is a function called afresh at each use, so the item
   * list it returns can differ from one pass to the next.
   */
  def equipment = arg[() => List[GameItem]](0)
  def damageable = arg[java.lang.Boolean](1)
  def dieIfNoSkills = arg[java.lang.Boolean](2)
  def compassionable = arg[java.lang.Boolean](3)

  // Moves opposite to the local player's directional input
  protected val personalityMimic: () => Unit = () => {
    val controls = getLocalPlayer.getControls.getPlayerControls.get(0)

    // Each key maps to the opposite direction, and each key is tested on its own, so diagonal
    // input gives two steps in one frame; the bound checks stop steps that would leave the scene.
    if (controls.isControlDown(Key.UP) && npc.getY < getScene.getHeight) {
      stepNPC(S)
    }
    if (controls.isControlDown(Key.DOWN) && npc.getY > 0.0) {
      stepNPC(N)
    }
    if (controls.isControlDown(Key.RIGHT) && npc.getX > 0.0) {
      stepNPC(W)
    }
    if (controls.isControlDown(Key.LEFT) && npc.getX < getScene.getWidth) {
      stepNPC(E)
    }
  }

  /**
   * Closes the shorter axis gap first while it is at least one step wide, otherwise works on y;
   * e.g. dx=1, dy=4, speed 0.0625 steps east or west, but with |dy| under one step and |dx| not
   * smaller than |dy| it takes no step at all.
   */
  protected val personalityShortestAxis: () => Unit = () => {
    val pm = getPlayerMob
    if (Math.abs(pm.getX-npc.getX) < Math.abs(pm.getY-npc.getY)
      && Math.abs(pm.getX-npc.getX) >= npc.getSpeed) {
      stepNPC(if (pm.getX < npc.getX) W else E)
    } else if (Math.abs(pm.getY-npc.getY) >= npc.getSpeed) {
      stepNPC(if (pm.getY < npc.getY) N else S)
    }
  }

  /**
   * Each axis is tested on its own, so it moves diagonally until it is within one step on both;
   * that one-step dead band keeps it from overshooting and stepping back and forth.
   */
  protected val personalityDiagonal: () => Unit = () => {
    val pm = getPlayerMob
    if (pm.getY <= npc.getY-npc.getSpeed) stepNPC(N)
    else if (pm.getY >= npc.getY+npc.getSpeed) stepNPC(S)
    if (pm.getX <= npc.getX-npc.getSpeed) stepNPC(W)
    else if (pm.getX >= npc.getX+npc.getSpeed) stepNPC(E)
  }

  /**
   * True when the target tile shares a row or column with the NPC's tile and every tile strictly
   * between is walkable; e.g. (3.5,2.5) to (6.5,2.5) gives tiles (3,2) and (6,2), direction E, and
   * checks (4,2) and (5,2). The target tile itself is never checked.
   */
  protected def straightPathTo(targetPos: Vec2D): Boolean = {
    val targetTile = targetPos.add(-0.5,-0.5).floor
    val tile0 = npc.getPosition.add(-0.5,-0.5).floor
    val disp = targetTile.subtract(tile0)
    if (disp.x != 0 && disp.y != 0)
      return false
    val dir = disp.nearestCardinalDirection
    var tile = tile0.add(dir)
    while (!tile.equals(targetTile)) {
      if (!(getScene.getBlockBounded(tile).isWalkable))
        return false
      tile = tile.add(dir)
    }
    true
  }

  /**
   * Walks toward randomPos, which randomizePersonality sets, and once within a step on both axes
   * stands and faces the player.
   */
  protected val personalityRandom: () => Unit = () => {
    if (randomPos.y <= npc.getY-npc.getSpeed) stepNPC(N)
    else if (randomPos.y >= npc.getY+npc.getSpeed) stepNPC(S)
    if (randomPos.x <= npc.getX-npc.getSpeed) stepNPC(W)
    else if (randomPos.x >= npc.getX+npc.getSpeed) stepNPC(E)
    if (Math.abs(randomPos.y-npc.getY) < npc.getSpeed
      && Math.abs(randomPos.x-npc.getX) < npc.getSpeed) {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
    }
  }

  /**
   * The movement routines that randomizePersonality picks from uniformly.
   */
  val personalities = List(personalityMimic, personalityShortestAxis,
    personalityDiagonal, personalityRandom)

  var randomPos = Vec2D.ZERO
  /**
   * Null until initNPC calls randomizePersonality, and the passive loop calls it, so initNPC must
   * run first.
   */
  var personality: () => Unit = null
  var lastPersonalityChange = 0L

  /**
   * With no threat this returns 1000.0, well beyond the 2.0 escape threshold used in behavior.
   */
  def dangerDist =
    if (danger == null) 1000.0
    else danger.getPosition.distanceTo(npc.getPosition)

  /**
   * Both are written by assessDanger on every pass; dangerDir points toward the threat, not away
   * from it.
   */
  var dangerDir: Direction = null
  var danger: Mob = null

  /**
   * Chance per scoring that an item gets at least 0.5 even when the situation scores it zero;
   * 0.005 is about one scoring in 200.
   */
  val spontaneity = Map(
    "sword" -> 0.005,
    "shield" -> 0.005,
    "spring" -> 0.005,
    "bow" -> 0.005,
    "bomb" -> 0.005,
    "amulet" -> 0.005,
    "mine" -> 0.005,
    "lighter" -> 0.005,
    "kamikaze" -> 0.005,
    "lasso" -> 0.005
  )

  /**
   * Minimum time between uses of each skill type, compared against now by notCoolingDown.
   */
  val cooldownRate = Map(
    "sword" -> 500L,
    "shield" -> 500L,
    "spring" -> 500L,
    "bow" -> 2000L,
    "bomb" -> 4000L,
    "amulet" -> 4000L,
    "mine" -> 4000L,
    "lighter" -> 2000L,
    "kamikaze" -> 4000L,
    "lasso" -> 2000L
  )

  /**
   * Last use time per skill type; a missing entry counts as 0.
   */
  val lastUses = collection.mutable.Map[String,Long]()

  /**
   * Finishes with randomizePersonality so that personality and randomPos are set before behavior
   * runs.
   */
  def initNPC() {
    npc.setTags(Array("fakeHero"))
    npc.setAlignment(Alignment.EVIL)
    npc.setHearts(3)
    npc.setHasSoul(false)
    npc.setPhysicalness(Physicalness.ETHEREAL)
    npc.setSendHurtMessages(true)
    npc.setScript(null)
    npc.setBaseSpeed(0.0625)
    randomizePersonality()
  }

  /**
   * The final endless nextFrame loop means a call to die never returns, so code after any call to
   * it does not run.
   */
  def die() = {
    playSound("death_enemy")
    burst()
    npc.getActions.clear()
    npc.setHolding(null)
    setSheetRow(7)
    setAnimationKind(AnimKind.FORWARDS)
    sleep(1000)
    sprite.setTransparent(true)
    setAnimationKind(AnimKind.END)
    npc.changed()
    sleep(500)
    getScene.removeMob(npc)
    while (true) nextFrame()
  }

  /**
   * Picks a point in [1, width-1) by [1, height-1), keeping a one-unit margin from the scene
   * edges; e.g. width 20 gives x from 1 up to but not including 19.
   */
  def randomizePersonality() {
    randomPos = new Vec2D(
      Math.random()*(getScene.getWidth-2)+1,
      Math.random()*(getScene.getHeight-2)+1
    )
    personality = net.bytten.gameutil.RandUtil.uniformChoice(
      new java.util.Random, personalities)
    lastPersonalityChange = now
  }

  /**
   * Scales the damage bounds before translating them, so doubling under GrowthEffect happens
   * around the mob's own origin, then moves the box to world coordinates.
   */
  def getWeakness(mob: Mob): Collidable2D = {
    var weakbox = mob.getDamageBounds
    if (mob.getEffects.has(GrowthEffect)) {
      weakbox = CollidableUtil.scale(weakbox, 2.0)
    }
    CollidableUtil.translate(weakbox, mob.getPosition)
  }

  /**
   * Built in behavior when a threat is within 2.0; each call steps directly away from it and hands
   * back to a random routine once more than 3 units separate them.
   */
  def createEscapePersonality(danger: Mob) = () => {
    val dir = directionTo(danger.getPosition).opposite
    stepNPC(dir)
    if (npc.getPosition.distanceTo(danger.getPosition) > 3)
      randomizePersonality()
  }

  /**
   * Rounds the offset to the target to its nearest cardinal direction.
   */
  def directionTo(pos: Vec2D) =
    pos.subtract(npc.getPosition).nearestCardinalDirection

  def idle() {}

  /**
   * The return inside each foreach leaves the whole method, so a bomb within 2.0, whatever its
   * alignment and including the NPC's own mines, wins over a GOOD mob swinging a damaging action.
   * Clearing both fields at the end only happens when neither scan finds a match.
   */
  def assessDanger() {
    getScene.getMobs.foreach { m =>
      if (m.getPosition.distanceTo(npc.getPosition) <= 2.0) {
        if (m.isInstanceOf[BombMob]) {
          dangerDir = directionTo(m.getPosition)
          danger = m
          return
        }
      }
    }
    getScene.getMobs.foreach { m =>
      if (m.getAlignment == Alignment.GOOD &&
        m.getPosition.distanceTo(npc.getPosition) <= 2.0)
      {
        m.getActions.foreach { a =>
          if (a.getDamage > 0) {
            dangerDir = directionTo(m.getPosition)
            danger = m
            return
          }
        }
      }
    }
    dangerDir = null
    danger = null
  }

  /**
   * First usable item whose AI config type equals the name.
   */
  def findSkill(name: String): Option[GameItem] =
    equipment().filter(isEquipUsable).find { e =>
      e.optAiConfig().getString("type") == name
    }

  /**
   * Clears actions, holding and state and restores the looping row-0 animation; every skill and
   * every hurt message ends here.
   */
  def resetSprite() {
    npc.getActions.clear()
    npc.setAnimateRegardless(false)
    npc.setHolding(null)
    npc.setState(0)
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(3)
    sprite.setAnimationKind(AnimKind.LOOP)
  }

  /**
   * Usable means the item has an AI config whose type is a key of executeSkill, so that partial
   * function's domain decides which items the loop will consider.
   */
  def isEquipUsable(e: GameItem) = {
    val ai = e.optAiConfig()
    if (ai == null) false
    else executeSkill.isDefinedAt(ai.getString("type"))
  }

  /**
   * Excludes items whose bind slots are exactly a one-element list holding ACTION_SHIELD.
   */
  def isEquipOffensive(e: GameItem) = {
    isEquipUsable(e) &&
      !e.getBindSlots.equals(Arrays.asList(Key.ACTION_SHIELD))
  }

  /**
   * Called just before every skill runs; it does nothing here.
   */
  def windUp(skillType: String, e: GameItem): Unit @cps[Unit] = {}

  /**
   * Sprite JSON for the current sheet, read by the throwing skills for their hold offsets.
   */
  def spriteConfig = Assets.getInstance().getLoader(classOf[JSONLoader])
    .get("/sprites/" + sprite.getSheetName + ".json")

  /**
   * Keyed by the AI config type; each function blocks the passive loop until its animation time
   * has passed, and any new key also needs a case in getUsefulness, whose match has no default.
   */
  def executeSkill: PartialFunction[String,(GameItem => Unit @cps[Unit])] = {
    case "sword" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      activateTool(e, "primaryAction")
      sleep(200)
      resetSprite()
    }
    case "shield" => e => {
      // Faces the threat when one was found; otherwise it keeps the facing behavior set for a hurt
      // message.
      if (dangerDir != null) {
        npc.setDirectionFacing(dangerDir)
      }
      activateTool(e, "shieldAction")
      // Undoes the animate-regardless flag that activateTool switched on.
      setAnimateRegardless(false)
      sleep(750)
      resetSprite()
    }
    case "spring" => e => {
      if (dangerDir != null) {
        npc.setDirectionFacing(dangerDir)
      }
      jump()
      playSound("jump_player")
      setSheetRow(2)
      // Steps in the facing direction every frame until landing, which carries the jump toward the
      // threat when one set the facing.
      while (!npc.isGrounded) {
        stepNPC(npc.getDirectionFacing)
        nextFrame()
      }
      resetSprite()
    }
    case "bow" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      val action = activateTool(e, "primaryAction")
      sleep(400)
      resetSprite()
      // The arrow kind comes from the item config and spawns only after the 400 ms draw.
      val arrowType = e.getConfig.get(cEnum(classOf[Kind]), "arrowKind")
      val normalSound = action.config.optString("normalSound")
      if (normalSound != null)
        playSound(normalSound)
      val arrow = new ArrowMob(getScene.makeMobId, npc.getDirectionFacing,
        arrowType)
      arrow.setPosition(npc.getPosition)
      arrow.setAlignment(npc.getAlignment)
      arrow.setCreatorId(npc.id)
      getScene.addMob(arrow)
    }
    case "lighter" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      activateTool(e, "primaryAction")
      playSound("fireball")
      // Unlike the bow, the flame spawns at once and the 200 ms pause comes after.
      val arrow = new ArrowMob(getScene.makeMobId, npc.getDirectionFacing,
        Kind.FLAME)
      arrow.setPosition(npc.getPosition)
      arrow.setAlignment(npc.getAlignment)
      arrow.setCreatorId(npc.id)
      getScene.addMob(arrow)
      sleep(200)
      resetSprite()
    }
    case "bomb" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      npc.setHolding(LiftableObject.BOMB)
      // The hold offset is looked up in the sprite JSON by the lower-cased facing direction name.
      npc.setHoldingOffset(spriteConfig.get("config").get("holdPositions")
        .get(npc.getDirectionFacing.name.toLowerCase).as(cVec2D))
      setSheetRow(5) // lift
      sleep(400)
      resetSprite()

      val bomb = new ThrownLiftableMob(getScene.makeMobId,
        BOMB, npc.getDirectionFacing)
      bomb.setAlignment(npc.getAlignment)
      bomb.setPosition(npc.getPosition)
      bomb.setZ(0.5)
      getScene.addMob(bomb)
      playSound("falling")
    }
    case "amulet" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      // The held object becomes the projectile thrown below, so the same instance is both held and
      // thrown.
      val held = new LiftableBlock(34, getScene.getAppearance(0))
      npc.setHolding(held)
      npc.setHoldingOffset(spriteConfig.get("config").get("holdPositions")
        .get(npc.getDirectionFacing.name.toLowerCase).as(cVec2D))
      setSheetRow(5) // lift
      sleep(400)
      resetSprite()

      val thrown = new ThrownLiftableMob(getScene.makeMobId,
        held, npc.getDirectionFacing)
      thrown.setAlignment(npc.getAlignment)
      thrown.setPosition(npc.getPosition)
      thrown.setZ(0.5)
      getScene.addMob(thrown)
      playSound("falling")
    }
    case "mine" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      sleep(100)
      val bombType = e.getConfig.get(cEnum(classOf[BombMob.Kind]), "bombKind")
      val bomb = new BombMob(getScene.makeMobId, bombType)
      bomb.setAlignment(npc.getAlignment)
      // Snaps the mine to the centre of its tile, e.g. (3.7,2.2) becomes (3.5,2.5), then the NPC
      // moves 3 units in its facing direction, toward the player.
      bomb.setPosition(npc.getPosition.floor.toVec2D.add(0.5,0.5))
      getScene.addMob(bomb)
      moveNPC(npc.getDirectionFacing, 3)
    }
    case "kamikaze" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      sleep(100)
      val bombType = e.getConfig.get(cEnum(classOf[BombMob.Kind]), "bombKind")
      val bomb = new BombMob(getScene.makeMobId, bombType)
      bomb.setDirectionFacing(npc.getDirectionFacing)
      bomb.setAlignment(npc.getAlignment)
      bomb.setPosition(npc.getPosition)
      getScene.addMob(bomb)
    }
    case "lasso" => e => {
      npc.setDirectionFacing(directionTo(getPlayerMob.getPosition))
      // State 7 holds this skill open: the loop below waits frame by frame until the state changes
      // from 7.
      npc.setState(7)
      setSheetRow(1)
      setAnimationKind(AnimKind.FORWARDS)
      activateTool(e, "primaryAction")

      val lasso = new LassoMob(getScene.makeMobId(), npc,
        e.getConfig.get("lassoConfig"))
      lasso.setAlignment(npc.getAlignment)
      lasso.setPosition(
        npc.getPosition.add(npc.getDirectionFacing.toVec2D.multiply(1.25)))
      getScene.addMob(lasso)

      // A grown NPC passes GrowthEffect on to its lasso.
      if (npc.getEffects.has(GrowthEffect))
        lasso.getEffects().add(new ActiveEffect(GrowthEffect, false, null))

      while (npc.getState == 7)
        nextFrame()

      resetSprite()
    }
  }

  /**
   * Builds an Action that is never added to the NPC, only to get its hit shape at a position for
   * scoring.
   */
  def getActionShape(tool: GameItem, actionName: String,
    dir: Direction, pos: Vec2D): Collidable2D =
  {
    val actionC = tool.getConfig.get(actionName)
    val actionId = actionC.getString("id")
    val action = new Action(actionId, actionC, dir)
    CollidableUtil.translate(action.getShape(npc), pos)
  }

  def activateTool(tool: GameItem, actionName: String): Action = {
    val actionC = tool.getConfig.get(actionName)
    val actionId = actionC.getString("id")
    val action = new Action(actionId, actionC, npc.getDirectionFacing)
    action.setEquipment(tool)
    npc.getActions.add(action)

    // Sets the row from the action's state first; explicit sprite keys in the config then override
    // it.
    actionC.optString("state") match {
      case "swing" =>
        setSheetRow(1)
        setAnimationKind(AnimKind.FORWARDS)
      case "bow" =>
        setSheetRow(8)
      case _ => ()
    }

    if (action.config.has("playerSpriteRow"))
      setSheetRow(action.config.getInt("playerSpriteRow"))
    if (action.config.has("playerSpriteSlowness"))
      setAnimationSlowness(action.config.getInt("playerSpriteSlowness"))
    if (action.config.has("playerAnimKind"))
      setAnimationKind(action.config.get(cEnum(classOf[AnimKind]),
        "playerAnimKind"))
    setAnimateRegardless(true)

    val sound = action.config.optString("sound")
    if (sound != null)
      playSound(sound)

    // Returned so callers can read its config, as the bow does for normalSound.
    action
  }

  def setSheetRow(row: Int): Unit = sprite.setSheetRow(row)
  def setAnimationSlowness(s: Int) = sprite.setAnimationSlowness(s)
  def setAnimationKind(k: AnimKind) = sprite.setAnimationKind(k)
  def setAnimateRegardless(ar: Boolean) = npc.setAnimateRegardless(ar)

  /**
   * Strictly greater than the cooldown; e.g. a bow used at 10000 with a 2000 cooldown is next
   * usable at 12001, and unknown types have no cooldown.
   */
  def notCoolingDown(e: GameItem) = {
    val aiType = e.optAiConfig().getString("type")
    now - lastUses.getOrElse(aiType, 0L) > cooldownRate.getOrElse(aiType, 0L)
  }

  def getUsefulness(e: GameItem): Double = {
    val aiType = e.optAiConfig().getString("type")
    // One-unit margin from the scene edges, required before any ranged or thrown skill scores.
    def inBounds = npc.getX >= 1 && npc.getX <= getScene.getWidth-1 &&
      npc.getY >= 1 && npc.getY <= getScene.getHeight-1
    val score = aiType match {
      case "sword" =>
        val pm = getPlayerMob
        val pmWeak = getWeakness(pm)
        val actionShape = getActionShape(e, "primaryAction",
          directionTo(pm.getPosition), npc.getPosition)
        if (Collision2D.collide(pmWeak, actionShape) != null) 1.0
        else 0.0
      case "shield" =>
        // Defensive scores of 1.5 and 2.0 beat the 1.0 attacks, and tie with bomb and amulet.
        if (dangerDir != null) 1.5
        else 0.0
      case "spring" =>
        if (dangerDir == null) 0.0
        else if (danger.isInstanceOf[BombMob]) 0.0
        else if (danger.isInstanceOf[ArrowMob]) 2.0 // GTFO
        else 1.5
      case "bow" | "lighter" | "kamikaze" =>
        val pm = getPlayerMob
        if (straightPathTo(pm.getPosition) && inBounds) {
          if (Math.abs(pm.getX-npc.getX) < 0.5 || Math.abs(pm.getY-npc.getY) < 0.5)
            1.0
          else 0.0
        } else 0.0
      case "lasso" =>
        val length = e.getConfig.get("lassoConfig").getDouble("length")
        val pm = getPlayerMob
        if (straightPathTo(pm.getPosition) && inBounds) {
          if (npc.getPosition.distanceTo(pm.getPosition) <= length &&
            (Math.abs(pm.getX-npc.getX) < 0.5 || Math.abs(pm.getY-npc.getY) < 0.5))
            1.0
          else 0.0
        }
        else 0.0
      case "bomb" | "amulet" =>
        val pm = getPlayerMob
        if (straightPathTo(pm.getPosition) && inBounds) {
          if (Math.abs(pm.getX-npc.getX) < 0.5 || Math.abs(pm.getY-npc.getY) < 0.5) {
            val distance = pm.getPosition.distanceTo(npc.getPosition)
            // e.g. aligned within 0.5, clear path, distance 5 scores 1.5; distance 8 or 1.5 scores
            // 0.
            if (distance < 7.0 && distance > 2.0) 1.5 else 0.0
          } else 0.0
        } else 0.0
      case "mine" =>
        val pm = getPlayerMob
        if (npc.getPosition.distanceTo(pm.getPosition) < 5.0) 1.0 else 0.0
    }
    // The spontaneity roll can only raise a score to 0.5, never lower a higher one.
    Math.max(
      if (spontaneity.getOrElse(aiType, 0.0) > Math.random) 0.5 else 0.0,
      score)
  }

  def behavior() {
    when {
      case NPCEvent.Message(msg: HurtMessage) => {
        resetSprite()
        // When damageable is false, hurt messages still reset the sprite and can trigger the
        // shield, but hearts never drop.
        if (damageable)
          npc.takeDamage(msg.damage)

        if (npc.getHearts <= 0) die() else {
          if (compassionable && npc.getHearts <= 2)
            npc.setCompassionable(true)

          findSkill("shield") match {
            case Some(shield) =>
              // Faces opposite the hit message's direction before raising the shield.
              npc.setDirectionFacing(msg.direction.nearestCardinalDirection.opposite)
              executeSkill("shield")(shield)
            // cpsPass gives this branch the same CPS type as the shield branch.
            case None => cpsPass()
          }
        }
      }

      // Runs with the world frozen and removes the NPC itself without calling die.
      case NPCEvent.Message("compassion") => withWorldFrozen {
        npc.setCompassioned(true)
        setSheetRow(3)
        sleep(500)
        setQuestFlag("lanceSaved", true)
        PlatformAPI.setAchievement("save_lance")
        dialogue.sayRef("story/fridge:lanceSaved")
        playSound("power_voop")
        sprite.setTransparent(true)
        sleep(500)
        getScene.removeMob(npc)
      }

      case NPCEvent.Death(_) => die()
      case NPCEvent.Message("die") => die()
    }
    passively {
      idle()
      assessDanger()

      val equips = equipment().filter(isEquipUsable)
      val weapons = equipment().filter(isEquipOffensive)
      // Dies when there is no offensive item and dieIfNoSkills is set; does nothing while there is
      // no player mob.
      if (weapons.size == 0 && dieIfNoSkills) die() else if (getPlayerMob == null) () else {
      val skills =
        // Shuffling before the stable sort breaks ties between equal scores at random.
        scala.util.Random.shuffle(
          equips.filter(notCoolingDown))
        .map(e => (e, getUsefulness(e)))
        .sortWith(_._2 > _._2)
      // A skill runs only with a score above zero; afterwards its use time is recorded and the
      // movement routine is re-rolled.
      if (skills.size != 0 && skills.head._2 > 0.0) {
        val e = skills.head._1
        val skillType = e.optAiConfig().getString("type")
        windUp(skillType, e)
        executeSkill(skillType)(e)
        lastUses(skillType) = now
        randomizePersonality()
      } else {
        // Otherwise flees a threat within 2.0, or re-rolls the routine after 3000 time units, then
        // takes a single movement step this pass.
        if (danger != null && dangerDist <= 2.0) {
          personality = createEscapePersonality(danger)
        } else if (now - lastPersonalityChange > 3000) {
          randomizePersonality()
        }
        personality()
        cpsPass()
      }
      }
    }
  }
}
