package scripts.boss

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.behavior._

class Delvin extends BossScript("/sprites/boss/delvin/delvin.parts.json") {

  countsTowardsMurders = false
  spareAchievement = "spare_delvin"

  val preferredPositions = List(
    new Vec2D(10, 3),
    new Vec2D(17, 5.5),
    new Vec2D(10, 8.5),
    new Vec2D(3, 5.5))
  val regularSpeed = 0.25
  val dashSpeed = 0.5
  val spinDashSpeed = 0.5625
  val phase1Hits = 25
  val phase2Hits = 50
  val phase3Hits = 53
  val phase4Hits = 75
  val phase5Hits = 100

  val hits = new Slot(0)
  val fullyGlitched = new Slot(false)
  val fireballs = new Slot[List[NPCMob]](Nil)

  /**
   * Lazy, so each dialogue file loads only when its speaker first talks.
   */
  lazy val delvinD = dialogue("/dialogue/delvin.json")
  lazy val lennaD  = dialogue("/dialogue/lenna.json")
  lazy val paigeD  = dialogue("/dialogue/paige.json")
  lazy val shadowD = dialogue("/dialogue/shadowlenna.json")

  var phase = 1

  override def level = 9
  override def initNPC(): Unit = {
    // The base setup runs first, so the Z, gravity and part updates below apply on top of it.
    super.initNPC()
    npc.setZ(0)
    npc.setAffectedByGravity(true)
    updateParts()
  }

  // Background tiles are driven by tilePropController
  override val backgroundTileProp = new TileProp(tilePropController)

  def EarlyIntroDialogue: Action = unitFuncToAction { () =>
    // Outside story mode the intro says nothing and yields Action.pass.
    if (isStoryMode) {
      sleep(2000)
      // With fewer elements than dungeons Delvin says a single line; once every element is held,
      // he and Lenna play the longer four-line exchange instead.
      if (elementsObtained < NumDungeons) {
        delvinD.emoteSayRef("default", "story/palace:delvinA/delvin_hereAlready")
      }
      else {
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_mistake")
        lennaD.emoteSayRef("angry", "story/palace:delvinBC/lenna_ofCourse")
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_onlyOneWay")
        delvinD.emoteSayRef("default", "story/palace:delvinBC/delvin_motherOf")
      }
    }
    else Action.pass
  }
}
