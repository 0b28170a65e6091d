/*
 * Mixed into an NPC script that also has Story, this code sets the NPC's sprite and runs a shop
 * paid for in meteor collectibles. openUpgradeInterface builds a menu from the player's inventory:
 * equipment not yet owned, then ammo capacity upgrades, and ammo refills only when neither was
 * added. Choosing an affordable item deducts the price at once and stores that item's action. The
 * menu is pushed as a layer, the script waits a frame, and then the stored action runs. With
 * nothing to offer, the NPC speaks a dialogue line instead.
 */
package scripts.story.misc
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.inceptus.scripting.NPCScript
import scala.util.continuations._
import net.bytten.inceptus.player.Collectibles
import assets.Strings
import net.bytten.inceptus.item.ItemRegistry

trait Blacksmith {
  this: NPCScript with Story =>

  /**
   * Capacity cap: weapons already at or above this value get no upgrade entry, and each purchase
   * adds AmmoUpgradeStep without passing it.
   */
  val MaxAmmoUpgrade = 99
  val AmmoUpgradeStep = 10

  val currency = Collectibles.Kind.METEOR

  def portrait = "/dialogue/rupert.json"

  def initAppearance() {
    npc.setDirectional(true)
    sprite.setSheetName("npcs/rupert")
    sprite.setSheetRow(0)
    sprite.setAnimationSlowness(5)
  }

  private def itemIcon(name: String) = {
    val example = ItemRegistry.generate(name)
    example.getSprite
  }
  /**
   * Pads the label with spaces to 25 characters so the prices line up, then appends a marker
   * character and the price. Longer labels are left unpadded.
   */
  private def menuItemName(path: String, price: Int) = {
    var name = Strings.get(path)
    while (name.length < 25) name += " "
    name += "\u0092 " + price
    name
  }

  /**
   * Returns the held item among the given names. Callers check containsAny first.
   */
  private def getEq(eqNames: String*) = getInventory.getAny(eqNames:_*)
  private def hasMaxAmmoUpgrade(eqNames: String*) =
    getEq(eqNames:_*).getMaxAmmo >= MaxAmmoUpgrade

  def openUpgradeInterface() = {
    val inv = getPlayerData.getInventory
    val collectibles = getPlayerData.getCollectibles

    val owned = collectibles.getOwned(currency)

    val menu = new Menu(
      Strings.get(
        "story/rupert:shop/title",
        owned.asInstanceOf[AnyRef]
      )
    )

    val menuLayer = new MenuLayer(getEngine, menu)

    // Action of the chosen item, run once the menu has closed
    var boughtAction: (() => Unit @suspendable) = null

    def createMenuitem(iconItemName: String, stringKey: String, price: Int,
                       onBought: () => Unit @suspendable) = new MenuItem(
      itemIcon(iconItemName),
      menuItemName("story/rupert:shop/items/" + stringKey + "/name", price),
      Strings.get("story/rupert:shop/items/" + stringKey + "/desc"),
      null
    ) {
      override def choose() = {
        // Compares against the balance read when the shop opened. For example, 12 owned and a
        // price of 10 leaves 2.
        if (owned >= price) {
          collectibles.setOwned(currency, owned - price)
          boughtAction = onBought
          true
        }
        else {
          menuLayer.setItemDescription(Strings.get("story/rupert:shop/notEnough"))
          false
        }
      }
    }
    def ammoUpgrade(eqNames: Seq[String], iconItemName: String, stringKey: String) {
      // Nothing is offered when the player holds none of the named items or is already at the cap.
      if (!inv.containsAny(eqNames:_*) || hasMaxAmmoUpgrade(eqNames:_*)) return
      // One tenth of the current capacity, rounded down by integer division: 30 costs 3 and 45
      // costs 4.
      val price = getEq(eqNames:_*).getMaxAmmo / 10

      menu.add(createMenuitem(
        iconItemName, stringKey, price, {()=> {
          val eq = getEq(eqNames:_*)
          // For example, a capacity of 95 plus 10 is clamped to 99.
          eq.setMaxAmmo(Math.min(MaxAmmoUpgrade, eq.getMaxAmmo +
                                                      AmmoUpgradeStep))
          playSound("pickup_generic")
          cpsPass
        }}))
    }
    def ammoSupply(eqNames: Seq[String], iconItemName: String, stringKey: String) {
      if (!inv.containsAny(eqNames:_*)) return
      val price = 1
      menu.add(createMenuitem(iconItemName, stringKey, price, {()=> {
        val eq = getEq(eqNames:_*)
        // Adds 16 ammo but never exceeds capacity: 20 of 30 becomes 30.
        eq.setArgument(Math.min(eq.getArgument+16, eq.getMaxAmmo))
        playSound("pickup_generic")
        cpsPass
      }}))
    }
    def equipmentUpgrade(eqName: String, stringKey: String, price: Int,
                         callback: () => Unit @suspendable =
                             {() => ()}) {
      // Equipment the player already owns is not listed again.
      if (inv.containsAny(eqName))
        return
      menu.add(createMenuitem(eqName, stringKey, price, {()=> {
        givePlayer(ItemRegistry.generate(eqName))
        callback()
      }}))
    }

    equipmentUpgrade("TUNGSTEN_SWORD", "tungsten_sword", 10)

    // These swords appear only once the matching blueprint is in the inventory.
    if (getInventory.containsAny("BLUEPRINT_LANCE"))
      equipmentUpgrade("LANCE_SWORD",    "lance_sword", 10)

    if (getInventory.containsAny("BLUEPRINT_CLAYMORE"))
      equipmentUpgrade("CLAYMORE_SWORD", "claymore_sword", 10)

    if (getInventory.containsAny("BLUEPRINT_STILETTO"))
      equipmentUpgrade("STILETTO_SWORD", "stiletto_sword", 10)

    equipmentUpgrade("DAMASCUS_KATANA", "damascus_katana", 15)

    equipmentUpgrade("SILVER_SHIELD", "silver_shield",    5)

    if (inv.containsAny("BOW"))
      equipmentUpgrade("SILVER_BOW",    "silver_bow", 5)

    ammoUpgrade(List("BOW", "SILVER_BOW"),  "ARROW",           "arrow_storage")
    ammoUpgrade(List("BOMBS"),              "BOMB_AMMO",       "bomb_storage")
    ammoUpgrade(List("CROSS_BOMBS"),        "CROSS_BOMB_AMMO", "cross_bomb_storage")
    ammoUpgrade(List("MINES"),              "MINE_AMMO",       "mine_storage")
    ammoUpgrade(List("KAMIKAZE"),           "KAMIKAZE_AMMO",   "kamikaze_storage")

    // Refills are offered only when no equipment or capacity upgrade was added.
    if (menu.getItems.size == 0) {
      ammoSupply(List("BOW", "SILVER_BOW"),  "ARROW",           "arrow_supply")
      ammoSupply(List("BOMBS"),              "BOMB_AMMO",       "bomb_supply")
      ammoSupply(List("CROSS_BOMBS"),        "CROSS_BOMB_AMMO", "cross_bomb_supply")
      ammoSupply(List("MINES"),              "MINE_AMMO",       "mine_supply")
      ammoSupply(List("KAMIKAZE"),           "KAMIKAZE_AMMO",   "kamikaze_supply")
    }

    if (menu.getItems.size == 0) {
      val d = dialogue(portrait)
      d.sayRef("story/rupert:shop/notAvailable")

    } else {
      // Cancel is added last, and only when there is something to sell.
      menu.add(new MenuItem(
        null, Strings.get("story/rupert:shop/cancel"),
        Strings.get("story/rupert:shop/cancelDesc"), null))

      menuLayer.setSpacing(1.5)
      menuLayer.setPosition(MenuLayer.Position.FULLSCREEN)
      menuLayer.setColors(MenuLayer.BLACK_ON_WHITE)
      menuLayer.setSelection(0)

      // Sound effects are paused while the layer is pushed and one frame passes.
      menuLayer.sfxPause()
      getEngine.pushLayer(menuLayer)
      nextFrame()
      menuLayer.sfxUnpause()

      // boughtAction stays null when nothing was bought. cpsPass keeps both branches suspendable.
      if (boughtAction != null)
        boughtAction()
      else
        cpsPass
    }
  }
}
