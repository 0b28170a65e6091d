package scripts.boss
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.scripting.behavior._

class Chairman extends BossScript {

  def CashmehamehaAttack(): Action = {
    // The vulnerable window only runs if vuln is true by the time it is checked; it starts false.
    val vuln = new Slot(false)
    new Sequence (
      SetState("body" -> "cashmehamehaSummon"),
      Sleep(500),
      SetState("cash" -> "size0"),
      Sleep(500),
      SetState("cash" -> "size1"),
      Sleep(500),
      SetState("cash" -> "size2"),
      Sleep(500),
      SetState("cash" -> "size3"),
      Sleep(500),
      SetState("cash" -> "hidden"),
      SetState("body" -> "cashmehamehaFire"),
      anonfunCashmehamehaAttack12(vuln),
      new Succeeder(new Sequence(
        () => vuln.get,
        new Succeeder(new Sequence(
          () => hits >= 4,
          EnableCompassion(elementsObtained == NumDungeons &&
            (getPlayerData.getArchangelMurders == 0)))),
        SetState("body" -> "vulnerable"),
        new Dynamic(new Sequence(
          ReceivedMessage {
            case _: HurtMessage =>
              // Each hurt message taken while vulnerable adds one hit; five hits end the fight
              // loop.
              hits := hits + 1
          },
          EnableCompassion(false),
          SetState("body" -> "hurt"),
          Sleep(1000)),
          new Sequence(
            new RepeatUntilFailure(() => hits.get == 0),
            Sleep(2000))))),
      EnableCompassion(false),
      SetState("body" -> "idle", "cash" -> "hidden")
      )
  }

  def Charge(): Action = {
    val target    = new Slot[PlayerMob](null)
    val targetPos = new Slot(Vec2D.ZERO)
    val dir       = new Slot(Vec2D.ZERO)
    val speed     = new Slot(0.0)
    val step      = new Slot(Vec2D.ZERO)
    new Sequence(
        // aim at the player; the charge only goes ahead when the direction's y is positive
        (() => {
          target := getPlayerMob
          targetPos := getPlayerMob.getPosition

          dir := targetPos.subtract(position).unit
          dir.y > 0
        }),
      SetState("body" -> "chargeWindup"),
      Sleep(2000),
      PlaySound("whoosh"),
      SetState("body" -> "chargeAttack"),
      new Succeeder(ParallelUntilFailure(
        new Sequence(
          (() => {
            // Speed closes 20% of its remaining gap to 1.0 on each pass: 0 → 0.2 → 0.36 → 0.488,
            // so the charge accelerates but never exceeds 1.0.
            speed := speed + (1.0 - speed)*0.2
            step := dir.multiply(speed)
          }),
          (() => {
            // Returning false here, once the next step would reach the bottom edge, is what ends
            // the charge; the Succeeder keeps that failure from failing Charge.
            if (position.y + step.y < getScene.getHeight-1) {
              position = position.add(0.0, step.y)
              true
            }
            else
              false
          })),
          (() => {
            // Near the side walls the horizontal step is skipped but the result is still true, so
            // only the vertical branch can stop the charge.
            if (position.x + step.x > 1 &&
              position.x + step.x < getScene.getWidth-1)
            {
              position = position.add(step.x, 0.0)
            }
            true
          })
        )
      ),
      DashTo(None, None)
    )
  }

  /**
   * Every phase retries until it succeeds, and the cycle repeats while hits stay below 5.
   */
  def Fight(): Sequence =
    new Sequence(
      Sleep(500),
      DashTo(None, None),
      new RepeatUntilFailure(new Sequence(
        new RepeatUntilSuccess(Defend(Sleep(1000))),
        new RepeatUntilSuccess(Defend(Bully())),
        new RepeatUntilSuccess(Defend(Sleep(1000))),
        new RepeatUntilSuccess(Charge()),
        new RepeatUntilSuccess(Defend(CashmehamehaAttack())),
        () => hits < 5))
      )

  override def BossIntroDialogue: Action =
    () => if (isStoryMode) {
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_you")
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_insolentStartup")
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_liquidateYou")
      if (isPunMode) {
        lennaD.emoteSayRef("laughing",
          "story/palace:chairman/lenna_neverFlyPig")
        if (getPlayerMobs().size > 1)
          shadowD.emoteSayRef("laughing",
            "story/palace:chairman/shadow_boarMe")
        else
          cpsPass()
        if (findMob("paige").isDefined)
          paigeD.emoteSayRef("shocked",
            "story/palace:chairman/paige_piggyBank")
        else
          cpsPass()
        lennaD.emoteSayRef("laughing",
          "story/palace:chairman/lenna_quitYourSwine")
      }
      else
        cpsPass()
      chairmanD.emoteSayRef("archangel",
        "story/palace:chairman/chairman_tooBigToFail")
    }
    else
      Action.pass()

  override def BossIntro: Action = new Sequence(
    (() => {
      // The player stays frozen through the transform, title and dialogue, and is unfrozen only
      // after the dialogue.
      freezePlayer()
      stopPlayerAnimation()
    }),
    SetState("body" -> "transform"),
    WaitForAnimation("body"),
    SetMusic("chairman_boss_battle"),
    PreBossTitleSleep,
    BossTitle,
    BossIntroDialogue,
    (() => unfreezePlayer()),
    (() => root.mob.setState(3))
  )

}
