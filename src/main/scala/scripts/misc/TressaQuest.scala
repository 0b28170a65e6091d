/*
 * Tracks progress through the "find-tressa" quest as stages. Each stage test requires the quest to
 * be in progress, the previous milestone reached and the next one not yet reached. The setters
 * mark milestones through quest flags.
 */
package scripts.misc

import net.bytten.inceptus.scripting.AdvancedScript

trait TressaQuest {
  this: AdvancedScript[_] =>

  def tressaPortrait = "/dialogue/tressa.json"
  def tressaPhonePortrait = tressaPortrait + ":/default"
  def findTressa = getQuest("find-tressa")
  
  /**
   * Stage 1 lasts until the player has Tressa's phone contact, which opens stage 2.
   */
  def isStage1 = (findTressa.isInProgress && !getPlayerData.hasPhoneContact("tressa"))
  
  def isStage2 = (findTressa.isInProgress && getPlayerData.hasPhoneContact("tressa") &&
      !calledTressa)
  def calledTressa             = questFlag("calledTressa")
  def setCalledTressa()        = setQuestFlag("calledTressa", true)
  
  def isStage3 = (findTressa.isInProgress && calledTressa && !tressaLibraryVisit)
  def tressaLibraryVisit       = questFlag("tressaLibraryVisit")
  def setTressaLibraryVisit()  = setQuestFlag("tressaLibraryVisit", true)
  
  def isStage4 = (findTressa.isInProgress && tressaLibraryVisit && !tressaBankVisit)
  def tressaBankVisit          = questFlag("tressaBankVisit")
  def setTressaBankVisit()     = setQuestFlag("tressaBankVisit", true)
  
  def isStage5 = (findTressa.isInProgress && tressaBankVisit && !calledGuarantor)
  def calledGuarantor          = questFlag("calledTressaGuarantor")
  def setCalledGuarantor()     = setQuestFlag("calledTressaGuarantor", true)
  
  def isStage6 = (findTressa.isInProgress && calledGuarantor && !tressaDungeonVisit)
  /**
   * The final milestone is the quest's own completion, so setTressaDungeonVisit completes the
   * whole quest.
   */
  def tressaDungeonVisit       = findTressa.isComplete
  def setTressaDungeonVisit()  = findTressa.complete
}
