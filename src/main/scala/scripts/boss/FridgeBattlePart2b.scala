/*
 * Runs one stage of a boss fight as a continuation-based script. Setup turns off saving, warping
 * and pets, grants infinite consumables, and sets a game-over callback that records the player's
 * death. Each attempt warps into the void if needed, spawns four fake heroes, then lets select run
 * two branches. One shows a hint and clears the scene on death; the other waits until no fakeHero
 * mob remains. A win starts the next part.
 */
package scripts.boss

import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.ScriptHook
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.gameutil.Vec2D
import net.bytten.gameutil.Direction
import net.bytten.inceptus.item.ItemRegistry
import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

class FridgeBattlePart2b extends AdvancedScript[GameObject] with FridgeBattle {
  import FridgeBattle._
  
  /**
   * Set by the game-over callback and read by the death branch of select; reset to false before
   * each attempt.
   */
  var playerDied = false
  var elderHits = 0
  
  def run(): Unit @cpsParam[Unit, Unit] = {
    setup
    var won = false

    // Repeat the fight until every fake hero is gone; dying shows the hint
    // and resets the void before the next attempt.
    while (!won) {
      // clearVoid nulls the screen effect, so after a death this is true and the warp re-installs
      // the FridgeVoid load hook.
      if (getScene.getScreenEffect == null || getPlayerMob == null)
        dungeon9Warp("8fridge_spawn2", initVoid _)
      else cpsPass
      spawnFakeLennas
      
      playerDied = false
      select(
        () => { 
          if (playerDied) { hint; clearVoid; Some(()) }
          else None
        },
        () => {
          while (findMob("fakeHero").isDefined)
            nextFrame
          sleep(500)
          won = true
          Some(())
        })
    }
    
    startPart(classOf[FridgeBattlePart3])
  }
  
  def hint(): Unit @cpsParam[Unit, Unit] = {
    dialogue("/dialogue/8fridge.json").emoteSayRef("fakeLenna", "story/fridge:fakeLenna")
  }
  
  def setup() {
    getWorld.setSaveEnabled(false)
    getLocalPlayer.setWarpEnabled(false)
    getLocalPlayer.setPetsEnabled(false)
    getLocalPlayer.setInfiniteConsumables(true)
    getInventory.remove(ItemRegistry.generate("MISSINGLASSES"))
    
    resetGlitchiness
    
    getLocalPlayer.setGameOverLooped(true)
    getLocalPlayer.setGameOverCallback(new Runnable() {
      override def run { playerDied = true }
    });
    
    getPlayerMobs.foreach { _.setState(0) }
  }
  
  def initVoid(scene: Scene) {
    scene.setOnSceneLoad(new ScriptHook(scene, 
        classOf[FridgeVoid]))
  }
  
  def clearVoid() {
    getScene.getMobs.foreach { m => 
      if (!m.isInstanceOf[PlayerMob]) getScene.removeMob(m) }
    getScene.setOnSceneLoad(null)
    getScene.setScreenEffect(null)
    getPlayerData.setForceGlitch(false)
  }
  
  def spawnFakeLennas() {
    // Each fake appears one tile outside an edge midpoint, facing inward; on a 20-wide scene this
    // one spawns at (10, -1) facing south.
    spawnFakeLenna(new Vec2D(getScene.getWidth / 2, -1), Direction.S)
    spawnFakeLenna(new Vec2D(getScene.getWidth / 2, getScene.getHeight + 1), Direction.N)
    spawnFakeLenna(new Vec2D(-1, getScene.getHeight / 2), Direction.E)
    spawnFakeLenna(new Vec2D(getScene.getWidth + 1, getScene.getHeight / 2), Direction.W)
  }
  
  def spawnFakeLenna(pos: Vec2D, dir: Direction) = {
    // Gives the fakes the player's non-null bound items, passed as a function rather than a fixed
    // list.
    val equipment = { () => getInventory.getBoundItems.filter(_ != null).toList }
    val fake = startNPC(classOf[FakeHero], equipment,
        false, true, false)
    fake.getSpriter.setSheetName("player")
    fake.getSpriter.setColors(PlayerMob.DEFAULT_COLOR)
    fake.setPosition(pos)
    fake.setDirectionFacing(dir)
    fake
  }
}
