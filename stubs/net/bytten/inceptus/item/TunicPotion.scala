/* Stand-in for the engine's tunics and potions, filled from /data/tunicspotions.json: each effect
 * has a name, a description the player sees until they know it, a tunic item and a potion item. */
package net.bytten.inceptus.item

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON
import net.bytten.inceptus.logic.mob.effect.EffectDefinition
import net.bytten.inceptus.model.mob.ISpriter
import net.bytten.inceptus.player.PlayerData

/** What an unidentified tunic or potion is shown as. */
case class TunicPotionDescription(id: String) {
  def asTunic: String = id + " Tunic"
  def asPotion: String = id + " Potion"
}

class TunicPotion(val effectId: String, config: JSON) {
  val tunicId: String = config.getString("tunic")
  val potionId: String = config.getString("potion")
  def getName: String = config.getString("name")
  def getDescription: TunicPotionDescription = TunicPotionDescription(config.getString("description"))
  def getEffect: EffectDefinition = EffectDefinition.get(effectId)
  def effect: EffectDefinition = getEffect
  def asTunicItem(): GameItem = ItemRegistry.generate(tunicId)
  def asPotionItem(): GameItem = ItemRegistry.generate(potionId)
  def createTunicSpriter: ISpriter = asTunicItem.getSprite
  def createPotionSpriter: ISpriter = asPotionItem.getSprite
}

/** An effect that comes both as a tunic and as a potion (all of them here). */
class Both(effectId: String, config: JSON) extends TunicPotion(effectId, config)

object TunicPotion {
  /** The modifiers that make an item a tunic or a potion. */
  class Tunic(tp: TunicPotion) { def getTunicPotion: TunicPotion = tp }
  class Potion(tp: TunicPotion) { def getTunicPotion: TunicPotion = tp }
}

object TunicsAndPotions {
  lazy val all: List[TunicPotion] = {
    val data = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/tunicspotions.json")
    data.keySet.asScala.toList.sorted.map(k => new Both(k, data.get(k)))
  }
  def toJavaList[T](l: List[T]): java.util.List[T] = new java.util.ArrayList(scala.collection.JavaConverters.seqAsJavaList(l))
  def allTunics(pd: PlayerData): List[TunicPotion] = all
  def allPotions(pd: PlayerData): List[TunicPotion] = all
  def getAllTunics(pd: PlayerData): List[TunicPotion] = allTunics(pd)
  def getAllPotions(pd: PlayerData): List[TunicPotion] = allPotions(pd)
  def getAvailablePotions(pd: PlayerData): List[TunicPotion] = allPotions(pd)
  def getAvailableTunics(pd: PlayerData): List[TunicPotion] = allTunics(pd)
  def availableTunics(pd: PlayerData): List[TunicPotion] = allTunics(pd)
  /** What each effect's tunic and potion look like to this player. */
  def descriptions(pd: PlayerData): Map[EffectDefinition, TunicPotionDescription] =
    all.map(tp => tp.getEffect -> tp.getDescription).toMap
  /** The plain water potion (the first trader's wish). */
  def getWater(pd: PlayerData): TunicPotion = all.find(_.effectId == "water").get
  /** The potion of that effect. */
  def findPotion(effect: net.bytten.inceptus.logic.mob.effect.EffectDefinition, pd: PlayerData): TunicPotion =
    all.find(_.effectId == effect.id).get
}
