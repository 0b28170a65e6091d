/*
 * Runs each time this scene script starts. If the local player's tiles are broken it stages the
 * fridge fight; otherwise it queues phone calls for book and token progress, restores the Lance
 * follower, plays a remote dialogue hook, and then runs any due timed events. The companion object
 * caches hook JSON fetched asynchronously through Unirest, using volatile fields shared across
 * script instances and threads. GlitchLance keeps the opponent's hearts between fight attempts.
 */
package scripts

import java.util.ArrayList
import java.util.Date
import java.util.Random
import com.mashape.unirest.http.HttpResponse
import com.mashape.unirest.http.Unirest
import com.mashape.unirest.http.async.Callback
import com.mashape.unirest.http.exceptions.UnirestException
import net.bytten.assets.JSONLoader
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.item.GameItem
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.Mob.Alignment
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.json.JSON
import assets.Assets
import scripts.boss.FakeHero
import scripts.boss.FridgeBattlePart4
import scripts.misc.TimedEvents
import scripts.npcs.Lance
import scripts.npcs.PizzaGuy
import scripts.npcs.QuestNPCDialogue
import scripts.phone.LibrarianContact
import scripts.phone.PrinceContact
import scripts.story.misc.NPCUtil
import scripts.story.misc.Story
import scripts.misc.PhoneUtil
import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

object Everywhere {
  // The hooks setting (system property) points this at another server, e.g. one on this machine.
  private val hookUrl: String = System.getProperty("everywhere.hookUrl", "https://hooks.example/hooks.txt")
  /**
   * The last successfully parsed hook document. It starts as an empty object, so lookups made
   * before the first fetch find nothing.
   */
  @volatile private var hooks: JSON = JSON.`object`()
  /**
   * Time in milliseconds of the last fetch attempt or success. Starting at zero makes the first
   * getHooks call start a fetch.
   */
  @volatile private var hooksTime = 0L
  /**
   * Set while a request is in flight so that later calls don't start a second one. Every callback
   * path and the synchronous catch clear it again.
   */
  @volatile private var updating: Boolean = false

  // Remote dialogue hooks, refreshed in the background at most every five minutes
  def getHooks(): JSON = {
    // The cached value is returned at once, so a fetch only updates what later calls see. For
    // example, with hooksTime at 0 any current time exceeds 300000 ms, so the first call fetches.
    if (new Date().getTime - hooksTime > 5 * 60 * 1000 && !updating) {
      updating = true
      try Unirest.get(hookUrl).asStringAsync(new Callback[String] {
        def completed(response: HttpResponse[String]) {
          if (response.getStatus == 200) {
            try {
              // A parse exception goes to failed, which stamps the time, so a bad body isn't
              // retried until the interval passes.
              hooks = JSON.parse(response.getBody)
              hooksTime = new Date().getTime
              updating = false
            } catch {
              case e: Throwable => failed(null)
            }
          }
          else failed(null)
        }

        // Failures also stamp hooksTime, so an unreachable server is retried at most every five
        // minutes rather than on every call.
        def failed(e: UnirestException) {
          hooksTime = new Date().getTime
          updating = false
        }

        def cancelled() {
          updating = false
          hooksTime = new Date().getTime
        }

        def progress(progress: Double, max: Double) {
        }
      })
      catch {
        // Handles the request failing to start at all. Without resetting updating here, no later
        // fetch would ever begin.
        case e: Exception => {
          hooksTime = new Date().getTime
          updating = false
        }
      }
    }
    hooks
  }

  /**
   * Holds the fight opponent's remaining hearts in an object field rather than per-script state,
   * so the value survives between runs of fridgeLanceFight.
   */
  object GlitchLance {
    val maxHearts: Double = 11
    var hearts: Double = maxHearts

    def reset() {
      hearts = GlitchLance.maxHearts
    }
  }

}

class Everywhere extends AdvancedScript[Scene] with Story with NPCUtil with PhoneUtil with TimedEvents with QuestNPCDialogue {
  import Everywhere._

  def createItem(id: String): GameItem =
    Assets.getInstance.getRegistry(classOf[ItemRegistry]).get(id).generate

  def checkLibraryBooks() {
    // With eight or more lost books during the find-books quest, book8Call is queued one minute
    // out. The flag keeps it from being queued more than once.
    if (getPlayerData.getLibraryBooks.getOwnedLostBooks.size > 0)
      getInventory.give(createItem("LIBRARY_BOOK_KEY_ITEM"))
    if (getPlayerData.getLibraryBooks.getOwnedLostBooks.size >= 8 &&
      getQuest("find-books").isStarted &&
      !questFlag("book8CallQueued")) {
      setQuestFlag("book8CallQueued", true)
      queueTimedEvent("book8Call", minutesFromNow(1))
    }
  }

  def checkTokens() {
    // Once all eight token items are held, the flag is set, so token8Call is queued a single time.
    // Each id is checked with containsAny.
    if (!questFlag("token8CallQueued")) {
      val inv = getInventory
      if (Array("BINOCULARS", "I_CHING", "IOU", "TROPHY", "PATENT", "ERROR_LOG", "LIBRARIAN", "CRIME_FILE")
        .forall(x => inv.containsAny(x))) {
        setQuestFlag("token8CallQueued", true)
        queueTimedEvent("token8Call", minutesFromNow(1))
      }
    }
  }

  /**
   * Returns the current world's hook only if it has a string flag, a string character when one is
   * present, and a dialogue array, and its flag isn't already set. Any other shape, or any
   * exception, gives null.
   */
  def getMyHook(): JSON = {
    try {
      var hook = Everywhere.getHooks().opt(getPlayerData.getCurrentWorldName)
      if (hook != null &&
        hook.has("flag") && hook.isString("flag") &&
        !(hook.has("character") && !hook.isString("character")) &&
        hook.has("dialogue") && hook.isArray("dialogue")) {
        if (questFlag(hook.getString("flag"))) hook = null
      } else hook = null
      hook
    } catch {
      case t: Throwable => null
    }
  }
  
  /**
   * Captured in run after one frame, so the follower spawns where the player entered.
   */
  var playerEntryPosition: Vec2D = null
  
  def run(): Unit @cpsParam[Unit, Unit] = {
    // Broken tiles send the script straight into the fight and skip all the normal entry handling.
    if (getLocalPlayer.isTilesBroken) {
      fridgeLanceFight()
    } else {
      checkLibraryBooks()
      checkTokens()
      nextFrame()
      playerEntryPosition = getPlayerMob.getPosition
      if (lanceFollowing && findMob("lance").isEmpty) {
        // The follower appears only once no evil-aligned mobs remain in the scene.
        waitUntil(getScene.getAlignedMobs(Alignment.EVIL).size == 0)
        spawnLanceFollower()
      } else cpsPass
      val h = getMyHook()
      if (h != null) {
        waitUntil(safeForInterruption)
        runHook(h)
      } else cpsPass
      // Maps each timed event name to its handler, which receives the event's optional JSON
      // argument.
      runTimedEvents(Map(
          "pizzaDelivery" -> deliverPizza _,
          "book8Call" -> book8Call _,
          "token8Call" -> token8Call _
          ))
    }
  }

  def runHook(hook: JSON): Unit @cpsParam[Unit, Unit] = {
    // Rechecks the flag, since the player may have waited in run before the hook plays.
    if (questFlag(hook.getString("flag"))) ()
    else {
      // A character name selects that dialogue, otherwise the default one is used. If this fails,
      // d is null and the hook is skipped without setting its flag.
      val d = try {
        if (hook.has("character")) dialogue(hook.getString("character"))
        else dialogue()
      } catch {
        case t: Throwable => null
      }
      if (d == null) ()
      else {
        val lines = new ArrayList[(String, String)]
        try {
          // Accepts entries of the form [label, text], [label, [text, ...]] or a bare string,
          // which is paired with "default". For example, ["happy", ["a", "b"]] adds two lines.
          // Malformed entries are ignored, and an exception discards every line.
          for (obj <- hook.getList("dialogue")) {
            if (obj.isArray && obj.size >= 2 && obj.isString(0)) {
              if (obj.isArray(1)) for (line <- obj.getList(1)) {
                lines.add((obj.getString(0), line.asString)) 
              }
              else if (obj.isString(1)) {
                lines.add((obj.getString(0), obj.getString(1))) 
              }
            } else if (obj.isString) {
              lines.add(("default", obj.asString))
            }
          }
        } catch {
          case t: Throwable => lines.clear()
        }
        var item: GameItem = null
        if (hook.has("item") && hook.isString("item")) {
          try {
            // An unknown item id only leaves item null; the dialogue still plays.
            item = ItemRegistry.generate(hook.getString("item"))
          } catch {
            case t: Throwable => item = null
          }
        }
        // With no usable lines nothing plays and the flag stays unset, so the hook is tried again
        // on a later run.
        if (lines.size > 0) {
          withPlayerFrozen({
            ring()
            cpsIterable(lines).cforeach { line =>
              d.emoteSay(line._1, line._2)
            }
            if (item != null) {
              givePlayer(item) 
            } else ()
            hangUp()
          })
          // Setting the flag after the call makes the hook play only once per player.
          setQuestFlag(hook.getString("flag"), true)
        } else ()
      }
    }
  }
  
  def spawnLanceFollower() {
    val lance = new NPCMob(getScene.makeMobId)
    // Placed 1/80 away from the entry point on the second axis.
    lance.setPosition(playerEntryPosition.add(0, 1/80d))
    lance.setScript(new ScriptHook(lance, classOf[Lance]))
    getScene.addMob(lance)
    turnMobToFace(lance, getPlayerMob.getPosition)
  }

  def book8Call(args: Option[JSON]): Unit @cpsParam[Unit, Unit] = {
    startScript(classOf[LibrarianContact], 1223, true)
  }

  def token8Call(args: Option[JSON]): Unit @cpsParam[Unit, Unit] = {
    startScript(classOf[PrinceContact], 1218)
  }

  def deliverPizza(args: Option[JSON]): Unit @cpsParam[Unit, Unit] = {
    withPlayerFrozen({
      // The event argument is the price; without one the pizza costs 1 coin.
      val pizzaCost = args.map(_.asInt).getOrElse(1)
      val pizzaGuy = new NPCMob(getScene.makeMobId)
      pizzaGuy.setPosition(chooseOutsideExitPos(getScene, new Random))
      pizzaGuy.setScript(new ScriptHook(pizzaGuy, classOf[PizzaGuy]))
      getScene.addMob(pizzaGuy)
      pizzaGuy.getScript.startScript(getWorld, getScene, null)
      walkToWithin(pizzaGuy, getPlayerMob.getPosition, 1)
      waitUntil(pizzaGuy.isGrounded)
      turnMobToFace(pizzaGuy, getPlayerMob.getPosition)
      turnPlayerToFace(pizzaGuy.getPosition)

      val pizzaGuyD = dialogue("/dialogue/pizzaguy.json")
      pizzaGuyD.sayRef("encounters/pizzaguy:delivery", pizzaCost.toString)
      // Full payment deducts the price. With zero coins only a line is said, and with some but too
      // few coins all of them are taken; for example, a price of 3 with 2 coins leaves 0. The
      // pizza is given in every case.
      if (getPlayerData.getCoins >= pizzaCost) {
        getPlayerData.setCoins(getPlayerData.getCoins - pizzaCost)
        cpsPass
      } else if (getPlayerData.getCoins == 0) {
        pizzaGuyD.sayRef("encounters/pizzaguy:noMoney")
      } else {
        pizzaGuyD.sayRef("encounters/pizzaguy:notEnoughMoney")
        getPlayerData.setCoins(0)
      }
      givePlayer(ItemRegistry.generate("PIZZA"))

      walkOff(pizzaGuy)
    })
  }

  def breakTiles() {
    // Maps block property ids to replacement ids, and every block in the scene whose id is a key
    // gets switched.
    val swaps = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/blocks/8fridge_kind_swaps.json")
    for (x <- 0 until getScene.getWidth) {
      for (y <- 0 until getScene.getHeight) {
        val b = getScene.getBlock(x, y)
        if (swaps.has(b.getProperties.id)) {
          b.setProperties(swaps.getString(b.getProperties.id))
        }
      }
    }
  }

  /**
   * Lazy, so the items are generated once per script instance, on first use.
   */
  lazy val fridgeLanceEquipment: List[GameItem] = List("STEEL_SWORD", "BOW", "BOMBS", "SILVER_SHIELD", "SPRING").map(ItemRegistry.generate)

  def fridgeLanceFight(): Unit @cpsParam[Unit, Unit] = {
    getScene.setMusic("8fridge")
    var playerDied: Boolean = false
    // Tiles are swapped only when the fake hero isn't already present.
    if (!findMob("fakeHero").isDefined) {
      breakTiles()
    }
    // The callback marks playerDied so that the first select branch can react to it.
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable {
      def run() {
        playerDied = true
      }
    })
    // The first function returns Some once the player has died, after restoring the stored hearts
    // and teleporting out. The second returns Some after the fake hero is gone and the next battle
    // part has started.
    select(
      () => if (playerDied) {
          GlitchLance.reset()
          teleport("scene:*-overworld-west:elder-cave-exit")
          Some()
        } else None
    , () => {
        sleep(2000)
        if (!findMob("fakeHero").isDefined) {
          val fakeHero = startNPC(classOf[FakeHero], () => fridgeLanceEquipment, true, false, true)
          // Starts with the hearts left from an earlier attempt, but never below half a heart.
          fakeHero.setHearts(Math.max(0.5, GlitchLance.hearts))
          fakeHero.getSpriter.setSheetName("lanceplayer")
          fakeHero.setPosition(getPlayerMob.getInitialScenePosition)
          fakeHero.setDirectionFacing(getPlayerMob.getPosition.subtract(fakeHero.getPosition).nearestCardinalDirection)
        }
        // Track the fake hero's remaining hearts until it is gone
        while (findMob("fakeHero").isDefined) {
          withMob("fakeHero") {
            // Zero hearts aren't recorded, so a finishing blow leaves the last positive value
            // stored.
            case fh: NPCMob => if (fh.getHearts > 0) GlitchLance.hearts = fh.getHearts
          }
          nextFrame()
        }
        withPlayerFrozen {
          sleep(500)
          for (pm <- getPlayerMobs) {
            pm.setState(-3)
          }
          sleep(750)
        }
        // Clearing the flag stops later runs of this script from re-entering the fight before
        // FridgeBattlePart4 starts.
        getLocalPlayer.setTilesBroken(false)
        new ScriptHook(getScene, classOf[FridgeBattlePart4]).startScript(getWorld, getScene, getActivator)
        Some()
    })
  }

}
