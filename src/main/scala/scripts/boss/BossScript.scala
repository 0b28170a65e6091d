/*
 * Drives a boss NPC as a tree of behavior actions. initNPC sets up the boss mob, and
 * runBehaviorTree then runs tile-prop upkeep in parallel with a choice between three branches: a
 * death sequence, a compassion sequence, or the inherited tree. BossIntro, CompassionSequence and
 * runBehaviorTree share the enableBackgroundTileProp flag. kill records the spare or kill
 * achievement and the murder count before the base kill runs. BeforeDeath, SpawnLoot and
 * PreBossTitleSleep do nothing here, and subclasses can override them.
 */
package scripts.boss

import collection.JavaConversions._
import java.lang.Math._
import assets.Assets
import net.bytten.assets.JSONLoader
import scripts.misc.tileprops._
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.logic.layer.ImageOverlayLayer
import net.bytten.inceptus.model.mob.NPCMob.HurtMessage
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.item.{GameItem, ItemRegistry}
import net.bytten.inceptus.view.Pictures
import platform.PlatformAPI
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.scripting.AdvancedNPCScript
import scripts.story.misc.Story
import net.bytten.inceptus.scripting.behavior._
import net.bytten.inceptus.persist.Persist
import net.bytten.gameutil.Rect2D
import net.bytten.gameutil.Direction

abstract class BossScript(initialParts: String)
  extends AdvancedNPCScript(Some(initialParts))
  with Story
  with TileProps
{
  /**
   * Negative arguments clamp to 0, so an argument of -2 gives level 0 and only levels above 7
   * reach the None cases of the item lookups.
   */
  def level = math.max(arg[Int](0), 0)

  def portrait = config.get("boss").getString("portrait")
  /**
   * Each call asks the asset loader for the JSON again, and the result is not cached here.
   */
  def title = Assets.getInstance().getLoader(classOf[JSONLoader]).get(
    config.get("boss").getString("title"))
  def id = config.get("boss").getString("id")
  def name = Assets.getInstance().getLoader(classOf[JSONLoader]).get(
    portrait).get("default").getString("name")

  var countsTowardsMurders = true
  var killAchievement = "kill_boss"
  var spareAchievement = "spare_boss"

  override def initNPC() {
    super.initNPC()

    // Clears any existing effects and replaces all tags with just the boss id.
    npc.setBoss(true)
    npc.setZ(20)
    npc.setAffectedByGravity(false)
    npc.getEffects.clear()
    npc.setTags(Array(id))

    updateParts()
  }

  override def getPlayerMob() = getScene.getNearestPlayer(
    npc.getPosition)

  override protected def killPersist = Persist.Kind.QUEST

  /**
   * A compassioned boss gives the spare achievement and never adds a murder; any other boss gives
   * the kill achievement and adds one murder only while countsTowardsMurders is true.
   */
  override def kill() {

    if (root.mob.isCompassioned)
      PlatformAPI.setAchievement(spareAchievement)
    else PlatformAPI.setAchievement(killAchievement)

    if (countsTowardsMurders && !root.mob.isCompassioned)
      getPlayerData.setArchangelMurders(getPlayerData.getArchangelMurders+1)

    super.kill()
  }

  def hasSecondPhase = level >= 3
  /**
   * Level 3 and above count as having a second phase.
   */
  def HasSecondPhase: Action = hasSecondPhase _

  def PlayerInRoom: Action = { () =>
    // Succeeds once any player mob is above the bottom two rows; with a scene height of 20, y 17.9
    // counts but y 18 does not.
    getPlayerMobs.find(_.getPosition.y < getScene.getHeight-2).isDefined
  }

  def BossIntroDialogue: Action = () => {
    if (isStoryMode) {
      dialogue(portrait).sayRef("story/bosses:intro/" + id)
    } else Action.pass
  }

  def BossTitle: Action = () => {
    // Without an "image" entry in the title JSON, the overlay gets a null image and shows only the
    // text.
    val image =
      if (title.has("image"))
        new Pictures.Image(title.getString("image"))
      else null

    val duration = title.getDouble("duration")
    val fadeIn   = title.getDouble("fadeIn")
    val fadeOut  = title.getDouble("fadeOut")
    val layer = new ImageOverlayLayer(getEngine, image, duration, fadeIn, fadeOut)
    layer.setText(title.getString("text"))
    getEngine.pushLayer(layer)

    // The action finishes only after waitUntilTop returns, so the intro sequence pauses on the
    // title.
    waitUntilTop()
  }

  def randomBodyPosition = {
    // java.lang.Math.random gives values in [0,1), so the point lies inside the body's bounding
    // box.
    val bb = Rect2D.boundBox(boundBox)
    new Vec2D(bb.x+random()*bb.w, bb.y+random()*bb.h)
  }

  // Repeats a forever, shortening the pause after each run down to 100ms
  private def buildUp(startDelay: Int = 800, a: => Action): Repeater = {
    // The delay shrinks by integer 8/10 steps, e.g. 800, 640, 512, 409 and so on down to 105, and
    // then it holds at the 100 floor.
    val delay = new Slot(startDelay)
    new Repeater(Sequence(
      a,
      Sleep(delay),
      { () => delay := max(delay*8/10, 100) }
      ))
  }

  def Corrupt(startDelay: Int = 800): Action = buildUp(startDelay,
    Sequence(
      Spawn(deathCloudFactory _, Some(randomBodyPosition _)),
      PlaySound("rapidfire")))

  /**
   * Compassion is switched off before the death animation starts. Corruption clouds and, after a 3
   * second delay, speeding explosions then run in parallel until either branch succeeds, and only
   * after that come the earthquake, tile props, loot and the final explosion.
   */
  def BossDeath: Action = Sequence(
      EnableCompassion(false),
      BeforeDeath,
      ParallelUntilSuccess(
        RepeatMillis(8000, Corrupt()),
        Sequence(
          Sleep(3000),
          buildUp(800,
            Spawn(explosionFactory _, Some(randomBodyPosition _))
          )
        )),
      { () => nonBlockingEarthquake() },
      { () => updateTileProps() },
      SpawnLoot,
      Explode()
  )

  /**
   * These two hooks do nothing by default.
   */
  def BeforeDeath: Action = { () => () }
  def SpawnLoot: Action = { () => () }

  def PreBossTitleSleep: Action = Sequence()

  def BossIntroAppear: Action = Sequence(
    EnableGravity(),
    RepeatUntilSuccess(Grounded()),
    Earthquake(Direction.S),
    ResetGravity())

  /**
   * Waits for a player to enter the room, then turns on the background tile prop that
   * runBehaviorTree watches. The player stays frozen from the appearance through the title and
   * dialogue, and the boss music starts only after the player is unfrozen.
   */
  def BossIntro: Action = Sequence(
    RepeatUntilSuccess(PlayerInRoom),
    { () => enableBackgroundTileProp = true },
    { () =>
      freezePlayer()
      stopPlayerAnimation()
    },
    BossIntroAppear,
    PreBossTitleSleep,
    { () => root.mob.setState(3) },
    BossTitle,
    BossIntroDialogue,
    { () => unfreezePlayer() },
    SetMusic("boss")
  )

  def EnableCompassion(b: Boolean): Action = { () =>
    root.mob.setCompassionable(b)
  }

  def getTokenItem(): Option[GameItem] = {
    // Levels 0 to 7 each map to one token, and any other level has none.
    val name: Option[String] = level match {
      case 0 => Some("BINOCULARS")
      case 1 => Some("IOU")
      case 2 => Some("CRIME_FILE")
      case 3 => Some("I_CHING")
      case 4 => Some("TROPHY")
      case 5 => Some("PATENT")
      case 6 => Some("LIBRARIAN")
      case 7 => Some("ERROR_LOG")
      case _ => None
    }
    name map (ItemRegistry.generate(_))
  }

  def getElementItem(): Option[GameItem] =
    (level match {
      case l if 0 <= l && l <= 7 => Some("ELEMENT"+level)
      case _ => None}) map (ItemRegistry.generate(_))

  def HasTokenItem: Action = () => {
    // Gives false outside story mode or without compassion, before any inventory lookup.
    if (!isStoryMode || !hasCompassion) {
      false
    } else {
      getTokenItem() match {
        case Some(token) =>
          getInventory.contains(token)
        case None => false
      }
    }
  }

  /**
   * Both .get calls need a level from 0 to 7. The result is true only when the player holds a
   * matching token; otherwise the boss just says the ignored line.
   */
  def CompassionSequence: Action = () => {
    var result = false
    withPlayerFrozen {
      playSound("pickup_power")

      val token = getTokenItem.get
      val element = getElementItem.get
      val lennaD = dialogue("/dialogue/lenna.json")
      val paigeD = dialogue("/dialogue/paige.json")
      val bossD = dialogue(portrait)
      getScene.setScreenEffect(null)
      stopPlayerAnimation()

      lennaD.sayRef("story/bosses:compassion/start")
      sleep(500)

      if (getInventory.containsMatching(token)) {
        sleep(500)

        val pm = getPlayerMob
        pm.setHolding(token)
        pm.setState(2)
        val origDir = pm.getDirectionFacing
        pm.setDirectionFacing(Direction.S)
        sleep(1500)

        pm.setHolding(null)
        pm.setState(0)
        pm.setDirectionFacing(origDir)

        // The token starts at the height at which the player held it.
        val baseHeight = -pm.getHoldingOffset.y
        val tokenPickup = new PickupMob(getScene.makeMobId, token)
        tokenPickup.setPosition(pm.getPosition)
        tokenPickup.setSparkle(true)
        tokenPickup.setCanBePickedUp(false)
        tokenPickup.setZ(baseHeight)
        tokenPickup.setAffectedByGravity(false)
        tokenPickup.setIgnoreEvilMobs(true)
        tokenPickup.setFallFromSky(false)
        getScene.addMob(tokenPickup)
        val tokenSpeed = 0.375

        // Float the token over to the boss, bobbing up and down on the way
        while (position.distanceTo(tokenPickup.getPosition) > tokenSpeed) {
          val t = now
          val dir = (position.subtract(tokenPickup.getPosition)).unit
          tokenPickup.setPosition(tokenPickup.getPosition.add(
            dir.multiply(tokenSpeed)))
          // The sine term gives three bobs per second, so z swings between 0.5 and 1.5 times
          // baseHeight.
          tokenPickup.setZ(baseHeight+baseHeight*0.5*sin(t/1000.0*6*PI))
          playSound("power_voop2")
          nextFrame()
        }

        getScene.removeMob(tokenPickup)
        playSound("pickup_power")
        pm.setState(0)
        getQuest("power1").complete()

        // The screen stays faded out while the boss is reset: the background tile prop stops,
        // every part other than root is killed, and every other evil mob is removed.
        fadeOutBlocking(1000, 0)
        enableBackgroundTileProp = false
        root.z = 20
        updateParts()
        root.mob.setAffectedByGravity(false)
        root.mob.setCompassioned(true)
        for (part <- parts.values if part != root) part.kill()
        for (mob <- getScene.getMobs
             if mob != root.mob && mob.getAlignment == Mob.Alignment.EVIL)
          getScene.removeMob(mob)

        fadeInBlocking(1000, 0)

        dialogue().sayRef("story/bosses:compassion/left", name)
        result = true

      } else dialogue().sayRef("story/bosses:compassion/ignored", name)
    }
    result
  }

  var enableBackgroundTileProp = false
  /**
   * Returns None for every position and time.
   */
  val backgroundTileProp = new TileProp({ (pos, t) => None })

  def ControlTileProp(tileProp: TileProp): Action =
    { () => controlTileProp(tileProp) }

  def ControlTileProp(tilePropDef: TilePropDef,
    action: Action): Action = { () =>
    val tileProp = new TileProp(tilePropDef)

    // Failer keeps the tile-prop control from ending the Dynamic on its own, and runToFinish runs
    // the whole pair to completion inside this one action call.
    Action.runToFinish(Dynamic(Failer(ControlTileProp(tileProp)), action))
  }

  override def runBehaviorTree: Action =
    // The first two branches are wrapped in Failer so they never end the parallel. Succeeder turns
    // whichever Dynamic branch finishes into success, so that finish ends the whole tree. A hurt
    // message of 9999 or more damage leads to death, and a "compassion" message leads to the
    // compassion sequence and then Kill.
    ParallelUntilSuccess(
      Failer({ () => updateTileProps() }),
      Failer({ () =>
        if (enableBackgroundTileProp) controlTileProp(backgroundTileProp)
      }),
      Succeeder(Dynamic(
        Sequence(
          ReceivedMessage { case msg: HurtMessage if msg.damage >= 9999 => },
          BossDeath
        ),
        Sequence(
          ReceivedMessage { case "compassion" => },
          CompassionSequence,
          Kill()),

        super.runBehaviorTree)))
}
