/*
 * Provides a script with a shop. ShopBuyable entries carry a price, label, sprite, availability
 * test and a continuation-based delivery step, and subclasses cover game items, books, potions,
 * tunics, pets and an unbuyable bicycle. OneOff wraps any entry so it sells only once, using a
 * quest flag. The shop method turns a list of entries into a full-screen menu where choosing an
 * entry deducts coins and records the purchase. When the script resumes, it delivers that purchase
 * giveMultiplier times.
 */
package scripts.story.misc

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.view.{ISprite, ISpriteFactory, Pindxed, Spriter}
import net.bytten.inceptus.item.{TunicPotion, LibraryBook, GameItem}
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.player.Pet
import net.bytten.inceptus.model.mob.ISpriter
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import scala.util.continuations._

trait Shopping { this: AdvancedScript[_] =>

  abstract class ShopBuyable {
    def id: String
    def value: Int
    def disgust = false
    def name: String
    def desc: String
    def sprite: ISpriter
    def giveMultiplier = 1
    def available = true
    def giveToPlayer(): Unit @cpsParam[Unit,Unit]
  }

  class BuyableItem(val item: GameItem, val value: Int, val name: String,
      val desc: String) extends ShopBuyable {
    val id = item.id
    val sprite = new ISpriter {
      override def createSprite(sf: ISpriteFactory): ISprite = item.createSprite(sf)
    }
    override val disgust = false
    /**
     * Hearts and items in the "ammo" category are delivered 8 times per purchase, so shop calls
     * giveToPlayer 8 times for them. Every other item is delivered once.
     */
    override val giveMultiplier = item.id match {
      case "HEART" => 8
      case _ => item.getCategory match {
        case "ammo" => 8
        case _ => 1
      }
    }
    /**
     * An item with no required items is always available. Otherwise the player must hold at least
     * one of them.
     */
    override def available = {
      val pd = getPlayerData
      item.getRequiredItem.size == 0 ||
          pd.getInventory.containsAny(item.getRequiredItem)
    }
    override def giveToPlayer() = givePlayer(item.clone())
  }

  /**
   * Every book costs a fixed 200.
   */
  class BuyableBook(book: LibraryBook, name: String, desc: String)
    extends BuyableItem(book.asItem, 200, name, desc)

  /**
   * Returns true once the player knows this potion or tunic's description. That decides whether
   * the real name or the disguised description is shown.
   */
  def tpDescKnown(potion: TunicPotion) =
    getPlayerData.getKnownDescriptions.contains(potion.getDescription)

  /**
   * The label is fixed when the entry is built. If the description is known, it shows the real
   * name with "<name> Potion". Otherwise it shows the description as a potion, with defaultDesc.
   */
  class BuyablePotion(potion: TunicPotion, value: Int, defaultDesc: String)
    extends BuyableItem(
        potion.asPotionItem,
        value, if (tpDescKnown(potion)) potion.getName
               else potion.getDescription.asPotion,
        if (tpDescKnown(potion)) potion.getName+" Potion" else defaultDesc)

  class BuyableTunic(tunic: TunicPotion, value: Int, defaultDesc: String)
    extends BuyableItem(
        tunic.asTunicItem,
        value, if (tpDescKnown(tunic)) tunic.getName
               else tunic.getDescription.asTunic,
        if (tpDescKnown(tunic)) tunic.getName+" Tunic" else defaultDesc) {
    /**
     * Once the player already holds this tunic, it is no longer offered.
     */
    override def available = super.available &&
        !getPlayerData.getInventory.contains(tunic.asTunicItem)
  }

  /**
   * Same as BuyableTunic, except the description text stays the same whether or not the tunic is
   * known.
   */
  class BuyableTunicWithDesc(tunic: TunicPotion, value: Int, desc: String)
    extends BuyableItem(
        tunic.asTunicItem,
        value, if (tpDescKnown(tunic)) tunic.getName
               else tunic.getDescription.asTunic,
        desc) {
    override def available = super.available &&
        !getPlayerData.getInventory.contains(tunic.asTunicItem)
  }

  class BuyablePet(petKind: Pet.Kind, val value: Int, val desc: String)
    extends ShopBuyable {
    override def id = petKind.name
    override def name = petKind.defaultName
    val sprite = new Pet(petKind).createMob(getScene)
    /**
     * Spawns a fresh pet mob in the QUEST scene, one unit along x from the attached position.
     * shiftUnitR(()) gives the result its CPS type without suspending.
     */
    override def giveToPlayer() = {
      val sc = getScene(Kind.QUEST)
      val pet = new Pet(petKind)
      val mob = pet.createMob(sc)
      pet.setParent(mob)
      mob.setPosition(getAttachedToPosition.add(1, 0))
      sc.addMob(mob)
      shiftUnitR(())
    }
  }

  class UnbuyableBicycle extends ShopBuyable {
    override val id = "BICYCLE"
    override val value = 10000
    override val name = "Bicycle"
    override val desc = "You can't even carry that much money!"
    val sprite = {
      val s = new Spriter
      s.setSheetName("items/wideitems")
      s.setSheetRow(2)
      s.setColors(new Pindxed(0,546,1280,1092))
      s
    }
    /**
     * The only effect of delivery is the shopkeeper's dialogue line.
     */
    override def giveToPlayer() = {
      val d = dialogue
      d.sayRef("encounters/shopkeeper:impossible")
    }
  }

  class OneOff(buyable: ShopBuyable, id0: String)
    extends ShopBuyable {

    /**
     * A null id0 falls back to the wrapped entry's id. That id also forms the "shop_sold_" flag
     * name.
     */
    override def id = if (id0 == null) buyable.id else id0
    override def value = buyable.value
    override def name = buyable.name
    override def desc = buyable.desc
    override def sprite = buyable.sprite
    override def disgust = buyable.disgust
    override def giveMultiplier = buyable.giveMultiplier
    override def available = {
      buyable.available && !questFlag("shop_sold_"+id)
    }
    /**
     * The flag is set before delivery, so the entry is hidden from then on.
     */
    override def giveToPlayer() = {
      setQuestFlag("shop_sold_"+id,true)
      buyable.giveToPlayer()
    }
  }

  def notEnoughMoney = "You don't have enough money for that!"

  def cancelShoppingDesc = "Thank you for your custom!"

  def shop(title: String, available: List[ShopBuyable]): Unit @cpsParam[Unit,Unit] = {
    var bought: ShopBuyable = null
    var quit = false
    val menu = new Menu(title)
    val menuLayer = new MenuLayer(getEngine, menu)
    menuLayer.setMusic("merchant")
    menuLayer.setShowMoney(true)
    for (elem <- available) {
      var label = elem.name
      // Names are padded with spaces to 16 characters so the prices line up. Longer names are kept
      // whole.
      while (label.length() < 16) {
        label = label + " "
      }
      label = label + " - $" + elem.value
      menu.add(new MenuItem(elem.sprite, label, elem.desc, null) {
        // If the player can afford the entry, the price is deducted and bought is recorded. If
        // not, the description changes to notEnoughMoney and the method returns false.
        override def choose(): Boolean = {
          if (getPlayerData.getCoins() >= elem.value) {
            println("bought " + elem.id)
            getPlayerData.setCoins(getPlayerData.getCoins() - elem.value)
            bought = elem
            true
          }
          else {
            println("not enough money")
            menuLayer.setItemDescription(notEnoughMoney)
            false
          }
        }
      })
    }
    menu.add(new MenuItem(null, "Cancel",
      cancelShoppingDesc,
      new MenuItem.IListener {
        def onChoose(item: MenuItem) {
          println("cancel")
          quit=true
        }
      }))
    menuLayer.setSpacing(1.5)
    menuLayer.setPosition(MenuLayer.Position.FULLSCREEN)
    menuLayer.setColors(MenuLayer.BLACK_ON_WHITE)
    menuLayer.setSelection(0)
    menuLayer.sfxPause()

    // The assert below expects that by the time the second frame returns, either an entry or
    // Cancel has been chosen.
    nextFrame()

    getEngine.pushLayer(menuLayer)

    nextFrame()

    menuLayer.sfxUnpause()
    assert(quit || bought != null)
    if (bought != null) {
      // Calls giveToPlayer once per unit of giveMultiplier for the single purchase.
      cpsIterable(0 until bought.giveMultiplier).cforeach { i =>
        bought.giveToPlayer()
      }
    } else shiftUnitR(())
  }
}
