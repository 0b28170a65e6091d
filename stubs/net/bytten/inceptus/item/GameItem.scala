/* Stand-in for the engine's item: an id from the item list and its config there. */
package net.bytten.inceptus.item

import scala.collection.JavaConverters._
import net.bytten.json.JSON
import net.bytten.inceptus.model.mob.ISpriter
import net.bytten.inceptus.view.{ISprite, ISpriteFactory}

class GameItem(val id: String, config: JSON) {
  /** An equipment's ammo held and its capacity (from `maxAmmo` in the list). */
  private var argument = 0
  private var maxAmmo = config.getInt("maxAmmo", 0)
  def getArgument: Int = argument
  def setArgument(n: Int): Unit = argument = n
  def getMaxAmmo: Int = maxAmmo
  def setMaxAmmo(n: Int): Unit = maxAmmo = n
  def getConfig: JSON = config
  /** How a computer-played hero uses it (`aiConfig` in the list, with its `type`); null for none. */
  def optAiConfig(): JSON = config.opt("aiConfig")
  /** The keys it can be bound to (`bindSlots` in the list). */
  def getBindSlots: java.util.List[net.bytten.inceptus.util.Key] = {
    val l = new java.util.ArrayList[net.bytten.inceptus.util.Key]()
    if (config.has("bindSlots")) for (s <- config.getList(JSON.cString, "bindSlots").asScala)
      l.add(net.bytten.inceptus.util.Key.valueOf(s))
    l
  }
  /** The sound of picking it up: its `pickUpSound` in the item list, else "pickup". */
  def getPickUpSound: String = if (config.has("pickUpSound")) config.getString("pickUpSound") else "pickup"
  def getName: String = if (config.has("name")) config.getString("name") else id
  def getModifiedName: String = getName
  def getCategory: String = if (config.has("category")) config.getString("category") else null
  def isImportant: Boolean = config.getBoolean("important", false)
  /** The items of which the player must hold one for this to be sold (`requires` in the list). */
  def getRequiredItem: Seq[String] =
    if (config.has("requires")) config.getList(JSON.cString, "requires").asScala else Nil
  /** A tunic or potion item carries its tunic/potion (TunicPotion.Tunic or .Potion); others none. */
  def getModifier: AnyRef = TunicsAndPotions.all.collectFirst {
    case tp if tp.tunicId == id => new TunicPotion.Tunic(tp)
    case tp if tp.potionId == id => new TunicPotion.Potion(tp)
  }.orNull
  /** No art: the item's picture is a blank placeholder. */
  def createSprite(sf: ISpriteFactory): ISprite = ISprite.BLANK
  def getSprite: ISpriter = new ISpriter { def createSprite(sf: ISpriteFactory): ISprite = GameItem.this.createSprite(sf) }
  /** What using the item does. */
  def getScript: ItemLogic = new ItemLogic
  override def clone(): GameItem = {
    val c = new GameItem(id, config)
    c.argument = argument
    c.maxAmmo = maxAmmo
    c
  }
  override def equals(o: Any): Boolean = o match {
    case i: GameItem => i.id == id
    case _ => false
  }
  override def hashCode: Int = id.hashCode
  override def toString: String = id
}
