/*
 * An NPC script drives one character through one of two scenes, picked by its first script
 * argument. In scene 0, a cutscene argument turns the NPC hostile. It then shoots coins and paces
 * back and forth until it is hurt or the player reaches its x position. After that, the defeat
 * cutscene runs, the NPC leaves east and the NPC is killed. In scene 1, it walks six units east
 * and is killed. initNPC removes the NPC up front wherever its scene should not play, and intro
 * must run before combat because it sets the hostile alignment and the hurt messages the tree
 * waits for.
 */
package scripts.npcs

import collection.JavaConversions._
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.model.mob.ArrowMob.Kind
import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.AdvancedNPCScript
import util.continuations._
import java.util.Random
import net.bytten.inceptus.model.mob.{Mob, ArrowMob, NPCMob}
import platform.PlatformAPI
import scripts.story.misc.Story

class BridgeChairman extends AdvancedNPCScript(None) with Story {

  def sceneNum = arg[Int](0)
  override def initNPC() {
    npc.setDirectional(true)
    npc.setDirectionFacing(Direction.E)
    sprite.setSheetName("npcs/chairman")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(4)
    npc.setDirectionFacing(Direction.E)

    if (sceneNum == 0) {
      // Scene 0 keeps the NPC only in chapter 4 while the chase quest is open; once defeated
      // completes that quest, the NPC is gone on later loads.
      if (chapter != 4 || getQuest("chase-chairman").isComplete) {
        getScene.removeMob(npc.id)
      }
    }
    else if (sceneNum == 1) {
      // Scene 1 removes the NPC only when exactly 8 dungeons are mapped; any other count keeps it.
      if (getPlayerData.getDungeonsMapped == 8) {
        getScene.removeMob(npc.id)
      }
    }
  }

  def intro() = withPlayerFrozen {
    nextFrame
    nextFrame

    getPlayerMob.setDirectionFacing(Direction.E)

    val lenna = dialogue("/dialogue/lenna.json")
    val chairman = dialogue("/dialogue/chairman.json")

    getScene.setMusic("chairman_theme")

    moveNPC(Direction.E, 2.5)

    lenna.emoteSayRef("indignant", "story/bridge:beforeFight/lenna_holdIt")
    sleep(500)
    chairman.sayRef("story/bridge:beforeFight/chairman_noEscaping")
    sleep(500)
    npc.setDirectionFacing(Direction.W)
    sleep(10)
    lenna.emoteSayRef("angry", "story/bridge:beforeFight/lenna_makeYouPay")
    chairman.sayRef("story/bridge:beforeFight/chairman_notesOrCoins")
    lenna.emoteSayRef("angry", "story/bridge:beforeFight/lenna_accountable")
    chairman.sayRef("story/bridge:beforeFight/chairman_audit")
    lenna.emoteSayRef("angry", "story/bridge:beforeFight/lenna_noInterest")
    chairman.sayRef("story/bridge:beforeFight/chairman_savings")
    lenna.emoteSayRef("angry", "story/bridge:beforeFight/lenna_speechless")
    chairman.sayRef("story/bridge:beforeFight/chairman_reallyWant")
    // When lanceNameClash holds, an alternate line plays and the achievement is set; otherwise the
    // usual line plays.
    if (lanceNameClash) {
      chairman.sayRef("story/bridge:beforeFight/chairman_lance_real")
      PlatformAPI.setAchievement("name_lance")
    }
    else chairman.sayRef("story/bridge:beforeFight/chairman_lance")
    chairman.emoteSayRef("smiling", "story/bridge:beforeFight/chairman_taxing")

    // Switches to combat: hurt messages feed the HurtMessage branch in scene0BehaviorTree, and
    // speed doubles, for example 1 to 2.
    npc.setAlignment(Mob.Alignment.EVIL)
    npc.setSendHurtMessages(true)
    npc.setAnimateRegardless(true)
    npc.setDirectional(false)
    npc.setBaseSpeed(npc.getSpeed*2)
    getScene.setMusic("chairman_boss_battle")
  }

  def defeated() = withPlayerFrozen {
    val lenna = dialogue("/dialogue/lenna.json")
    val chairman = dialogue("/dialogue/chairman.json")
    val paige = findMob("paige")
    val paigeD = dialogue("/dialogue/paige.json")
    val shadowD = dialogue("/dialogue/shadowlenna.json")

    npc.setAnimateRegardless(false)
    npc.setDirectional(true)
    // Clears every other EVIL mob, which includes coin bullets still in flight, since
    // coinBulletFactory makes them EVIL.
    for (m <- getScene.getAlignedMobs(Mob.Alignment.EVIL))
      if (m != npc)
        getScene.removeMob(m)

    turnToFace(getPlayerMob.getPosition)

    sprite.setSheetRow(0)
    getScene.setMusic("chairman_theme")

    chairman.emoteSayRef("shocked", "story/bridge:afterFight/chairman_itsYou")

    // Queued player actions are dropped so that no attack or move continues during the cutscene.
    for (pm <- getPlayerMobs) {
      pm.getActions.clear
      turnMobToFace(pm, npc.getPosition)
    }

    sleep(500)
    chairman.emoteSayRef("smiling", "story/bridge:afterFight/chairman_itIs")
    chairman.emoteSayRef("thinking", "story/bridge:afterFight/chairman_whyYou")

    sleep(1000)

    // Stacks on the combat doubling, so a base speed of 1 becomes 2 and then 3.
    npc.setBaseSpeed(npc.getSpeed*1.5)
    npc.setDirectionFacing(Direction.E)

    // Walks to one unit past the right edge: with width 20 and x 12, it moves 9 to reach x 21.
    moveNPC(Direction.E, getScene.getWidth + 1 - npc.getPosition.x)

    getScene.setMusic("silence")

    getQuest("chase-chairman").complete

    lenna.sayRef("story/bridge:afterFight/lenna_huh")

    // Each else branch calls cpsPass so both branches of the if have matching continuation types.
    if (paige.isDefined) {
      paigeD.sayRef("story/bridge:afterFight/paige_knowTheChairman")
      lenna.emoteSayRef("thinking", "story/bridge:afterFight/lenna_dontThinkSo")
      paigeD.emoteSayRef("blushing", "story/bridge:afterFight/paige_dontLikeHim")
    }
    else cpsPass

    // The extra lines need a second player mob and pun mode.
    if (getPlayerMob(1) != null && isPunMode) {
      shadowD.sayRef("story/bridge:afterFight/shadow_creep")
      lenna.emoteSayRef("laughing", "story/bridge:afterFight/lenna_bridgeTooFar")
    }
    else cpsPass
  }

  /**
   * A mob counts as armed if any action has positive damage; one with no actions returns false.
   */
  def hasAttack(m: Mob): Boolean = {
    for (a <- m.getActions) {
      if (a.getDamage > 0) {
        return true
      }
    }
    false
  }

  // Fails when a friendly mob that can attack is near and the step would bring it closer
  def CheckSafe(d: RSlot[Direction]) = boolFuncToAction2 {
    // Example: a GOOD armed mob 2 units away, when one step would bring the NPC to 1.5 units,
    // gives false and ends the walk loop, so the direction flips.
    def check: Boolean = {
      for (m <- getScene.getMobs) {
        if (m.getAlignment == Mob.Alignment.GOOD || m.getAlignment == Mob.Alignment.NEUTRAL) {
          val dist = m.getPosition.distanceTo(npc.getPosition)
          val nextDist =
            m.getPosition.distanceTo(npc.getPosition.add(d.toVec2D.multiply(npc.getSpeed)))
          if (dist < 3 && nextDist < dist && hasAttack(m))
            return false
        }
      }
      true
    }
    check
  }

  /**
   * The coin flies the way the NPC faces when it spawns.
   */
  def coinBulletFactory(id: String): Mob = {
    val bullet = new ArrowMob(id, npc.getDirectionFacing, Kind.COIN)
    bullet.setAlignment(Mob.Alignment.EVIL)
    bullet
  }

  override def behaviorTree: Action =
    if (sceneNum == 0) scene0BehaviorTree
    else scene1BehaviorTree

  def scene0BehaviorTree: Action = {

    // d starts S and is flipped before each walk, so the first walk heads N.
    val d = new Slot(Direction.S)
    val r = new Random
    // Burst length is 200 plus 0 to 12 hundreds, so 200 to 1400 ms; each spawn sleeps 50 ms, and
    // each burst is followed by a 400 ms pause.
    val shootDur = new Slot(0)

    // Dynamic pairs the end check, which is a hurt message or the player at or past the NPC's x,
    // followed by defeat and Kill, with endless shooting and pacing.
    new Sequence(
      unitCodeToAction(intro),
      new Dynamic(
        new Sequence(
          new Selector(
            ReceivedMessage { case m: NPCMob.HurtMessage => },
            boolFuncToAction2 { getPlayerMob.getPosition.x >= npc.getPosition.x }),
          unitCodeToAction(defeated),
          Kill),
        ParallelForever(
          new Sequence(
            unitFuncToAction2 { shootDur := 200 + r.nextInt(13)*100 },
            RepeatMillis(
              shootDur,
              new Sequence(
                Spawn(coinBulletFactory _),
                Sleep(50))),
            Sleep(400)),
          new Sequence(
            unitFuncToAction2 { d := d.get.opposite },
            new RepeatUntilFailure(
              new Sequence(
                CheckSafe(d),
                StepDir(d)))))
      ))
  }

  /**
   * Scene 1 has no combat: a walk east, then removal.
   */
  def scene1BehaviorTree: Action =
    new Sequence(
      unitCodeToAction(moveNPC(Direction.E, 6)),
      Kill()
    )
}
