/*
 * Adds a cheat menu to a script. Opening it marks the save file's metadata as cheated, pushes a
 * fullscreen menu layer and suspends until that layer is on top again, then runs whichever action
 * was chosen. A menu item only records its callback when chosen; the callback runs after the menu
 * closes, inside the same continuation-passing context, so actions that suspend themselves (such
 * as the erase-maps confirmation) still work. Most actions edit player data or inventory directly,
 * while item lists and door flags come from a lazily loaded JSON config.
 */
package scripts.story.misc

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON
import scala.util.continuations.cpsParam
import net.bytten.inceptus.IWorld
import net.bytten.inceptus.logic.layer.menu.{MenuLayer, MenuItem, Menu}
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.view.Pindxed
import net.bytten.inceptus.item.{TunicsAndPotions, LibraryBookRegistry, ItemRegistry}
import collection.JavaConversions._
import net.bytten.inceptus.logic.mob.effect.HallucinationEffect
import platform.PlatformAPI
import net.bytten.inceptus.util.Version
import net.bytten.inceptus.persist.{Persist, WorldPersist, QuestPersist, ActiveMapPersist, ActiveScenePersist}
import net.bytten.inceptus.player.Collectibles
import net.bytten.inceptus.model.Scene

/**
 * The self-type means this can only be mixed into an AdvancedScript, which supplies getWorld,
 * getPlayerData, getInventory and the other helpers used below.
 */
trait Cheats {
  this: AdvancedScript[_] =>

  /**
   * Returns true when an item with an action was chosen, and false for Cancel or when nothing was
   * chosen.
   */
  def cheatMenu(): Boolean@cpsParam[Unit,Unit] = {
    val meta = getWorld.getSaveFile.getMeta
    // The save is marked as cheated as soon as the menu opens, even if the player then cancels.
    meta.cheated = true
    getWorld.getSaveFile.setMeta(meta)

    val menu = new Menu("Cheat Menu")
    // Set by a chosen item's listener. It stays None for Cancel, because Cancel has no listener.
    var choice: Option[() => Unit@cpsParam[Unit,Unit]] = None
    def menuItem(name: String, desc: String)(callback: => Unit@cpsParam[Unit,Unit]) = {
      val item = new MenuItem(name, new MenuItem.IListener {
        // `callback _` captures the by-name block as a function without running it, so the action
        // is deferred until after the menu closes.
        def onChoose(chosen: MenuItem) { choice = Some(callback _) }
      })
      item.setDescription(desc)
      item
    }
    // Adapts a plain callback into a CPS callback
    implicit def convertToCps(func: () => Unit): () => Unit@cpsParam[Unit,Unit] = {
      () => {
        func()
        cpsPass
      }
    }
    menu.add(menuItem("Erase maps", "Force regeneration of maps with new features.") {
      eraseMaps
    })
    menu.add(menuItem("Max heart containers", "Get 20 heart containers.") {
      maxHeartContainers
    })
    menu.add(menuItem("Get $5000", "Free money.") { grantMoney })
    menu.add(menuItem("Empty wallet", "Remove all your money.") { emptyWallet })
    menu.add(menuItem("99 meteors", "Gain some free meteors.") { grantMeteors })
    menu.add(menuItem("All equipment", "Get every piece of standard equipment in the game.") { grantEquipment })
    menu.add(menuItem("All memories", "Get every memory.") { grantElements })
    menu.add(menuItem("Dev tools", "Get items with abilities that #{color:p500}#{font:bold}can break the game#{reset}.") { grantDevTools })
    menu.add(menuItem("All tokens", "Get all side-quest reward tokens.") { grantTokens })
    menu.add(menuItem("All books", "Get every lost library book.") { grantBooks })
    menu.add(menuItem("All tunics", "Get every tunic.") { grantTunics })
    menu.add(menuItem("All potions", "Get every potion.") { grantPotions })
    menu.add(menuItem("Know all potion/tunic effects", "Have knowledge of all potion/tunic effects.") { knowPotionsTunics })
    menu.add(menuItem("Hallucination tunic", "Get hallucination tunic") { grantHallucinationTunic })
    menu.add(menuItem("Reset quests", "Reset quest progress to the beginning. #{color:p500}#{font:bold}Can break the game.#{reset}") { resetQuests })
    menu.add(menuItem("All-access pass", "Open all locked doors. #{color:p500}#{font:bold}Can break the game.#{reset}") { allAccess })
    menu.add(menuItem("Reset achievements", "Clear all achievements already unlocked.") { clearAchievements })
    // The null listener means choosing Cancel leaves choice as None, so the method returns false.
    menu.add(new MenuItem("Cancel", null))
    val menuLayer = new MenuLayer(getEngine, menu, Pindxed.swap4(new Pindxed))
    menuLayer.setPosition(MenuLayer.Position.FULLSCREEN)
    getEngine.pushLayer(menuLayer)
    // Suspends until the menu layer has been popped, so choice is only read after the player has
    // picked an item.
    waitUntilTop
    if (choice.isDefined) {
      choice.get()
      true
    }
    else false
  }

  /**
   * Lazy, so the JSON is loaded on first use by an item-list or all-access action, not when the
   * menu opens.
   */
  lazy val cheatConfig =
    Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/cheatmenu.json")
  
  def maxHeartContainers() {
    // Never lowers the count: 25 stays 25, while 12 becomes 20. Each player mob's hearts are then
    // refilled to the new count.
    getPlayerData.setHeartContainers(math.max(getPlayerData.getHeartContainers, 20))
    for (pm <- getScene.getPlayerMobs)
      pm.setHearts(getPlayerData.getHeartContainers)
  } 
  
  def grantMoney() { getPlayerData.setCoins(getPlayerData.getCoins+5000) }
  
  def emptyWallet() { getPlayerData.setCoins(0) }

  def grantMeteors(): Unit@cpsParam[Unit,Unit] = {
    val coll = getPlayerData.getCollectibles
    // Adds to the current count rather than replacing it, so 10 meteors become 109.
    coll.setOwned(Collectibles.Kind.METEOR,
      coll.getOwned(Collectibles.Kind.METEOR)+99)
  }

  def grantItemList(name: String) = {
    // Reads the string list stored under the given key. Names already in the inventory are
    // skipped, so repeating the cheat adds no duplicates; cforeach lets givePlayer run within the
    // continuation context.
    cheatConfig.getList(JSON.cString, name).toList cforeach { itemName =>
      if (!getInventory.contains(itemName))
        givePlayer(ItemRegistry.generate(itemName))
    }
  }

  def grantEquipment() = grantItemList("equipment")
  def grantElements() = grantItemList("elements")
  def grantDevTools() = grantItemList("devTools")
  def grantTokens() = grantItemList("tokens")
  
  def grantBooks() = {
    val pd = getPlayerData

    // Every registered book is marked both dropped and owned.
    Assets.getInstance.getRegistry(classOf[LibraryBookRegistry]).assets foreach { book =>
      pd.getLibraryBooks.setDropped(book, true)
      pd.getLibraryBooks.setOwned(book, true)
    }

    // The key item is given only if it is absent; cpsPass gives the empty branch the same
    // continuation type as the give branch.
    if (getInventory.contains("LIBRARY_BOOK_KEY_ITEM"))
      cpsPass
    else
      getInventory.give(ItemRegistry.generate("LIBRARY_BOOK_KEY_ITEM"))
  }
  
  def grantTunics() {
    val pd = getPlayerData
    // Gives every tunic without checking whether it is already held.
    TunicsAndPotions.getAllTunics(pd) foreach (getInventory give _.asTunicItem)
  }

  def grantHallucinationTunic() {
    val pd = getPlayerData
    TunicsAndPotions.getAllTunics(pd) foreach { tunic =>
      if (tunic.getEffect == HallucinationEffect)
        getInventory give tunic.asTunicItem
    }
  }

  def grantPotions() {
    val pd = getPlayerData
    TunicsAndPotions.getAllPotions(pd) foreach { potion =>
      // Sets the count rather than adding to it, so a stack of 120 would drop to 99.
      getInventory.setCount(potion.asPotionItem, 99)
    }
  }
  
  def knowPotionsTunics() {
    val pd = getPlayerData
    TunicsAndPotions.getAllTunics(pd) foreach { tunic =>
      // Registering each description marks that item's effect as known.
      pd.addKnownDescription(tunic.getDescription)
    }
    TunicsAndPotions.getAllPotions(pd) foreach { potion =>
      pd.addKnownDescription(potion.getDescription)
    }
  }
  
  def resetQuests() {
    getPlayerData.resetFlags
    getPlayerData.getJournal.reset
  }
  
  def allAccess() {
    // Each key in the allAccess object is set as a quest flag to its boolean value.
    for (entry <- cheatConfig.get("allAccess").iterateObject(JSON.cBoolean))
      this.setQuestFlag(entry.getKey, entry.getValue)
  }
  
  def clearAchievements() { PlatformAPI.clearAchievements }

  def eraseMaps(): Unit@cpsParam[Unit,Unit] = {
    // Nothing is erased if the player declines the confirmation.
    if (confirm("Erase maps?")) {
      val currentVersion = Version.getVersionString
      // The persists and save file are fetched here so the deferred runnable uses these
      // references.
      val worldPersist: WorldPersist = getWorld.getPersist(Persist.Kind.WORLD)
      val questPersist: QuestPersist = getWorld.getPersist(Persist.Kind.QUEST)
      val mapPersist: ActiveMapPersist = getWorld.getPersist(Persist.Kind.MAP)
      val scenePersist: ActiveScenePersist = getWorld.getPersist(Persist.Kind.SCENE)
      val saveFile = getWorld.getSaveFile

      withWorldFrozen {
        // Wipe generated maps at the end of the tick, then respawn the player at the start scene
        getWorld.atEndOfTick(new Runnable { def run {
          // The respawn scene id is built from the player's original normalized world name.
          val targetSceneId = "scene:"+getPlayerData.getOriginalNormalizedWorldName+"-overworld-west:devs-house-exit"
          saveFile.deleteMaps
          // Each map list is copied before removal so entries are not removed from the list being
          // iterated.
          new java.util.ArrayList(questPersist.getMaps) foreach { map => questPersist.remove(map.id) }
          new java.util.ArrayList(worldPersist.getMaps) foreach { map => worldPersist.remove(map.id) }
          new java.util.ArrayList(mapPersist.getMaps) foreach { map => mapPersist.remove(map.id) }
          // Removes the target scene's stored state so it is rebuilt when the player goes there.
          scenePersist.removeScene(targetSceneId)
          getPlayerData.clearMappingData
          // Stamps the world with the current version string.
          worldPersist.setVar("saveFileVersion", new JSON(currentVersion))
          getWorld.gotoScene(getLocalPlayer(), targetSceneId, new IWorld.SceneLoadListener {
            def onLoad(scene: Scene) {
              // The save point moves to the loaded scene and to a player mob's position; with
              // several mobs, the last one wins.
              getPlayerData.setSavePointScene(scene.id)
              for (pm <- scene.getPlayerMobs) {
                getPlayerData.setSavePointPos(pm.getPosition)
              }
            }
          })
        }})
        // Waits a frame before leaving the frozen block, giving the queued end-of-tick work a
        // chance to run.
        nextFrame
      }
    }
  }
}
