/*
 * Links a scene into a random network and can populate it: every cardinal edge points to a random
 * scene of the parent map, then west is re-pointed at the start scene (0, 2). Unless the first
 * script argument is false, up to three glitched monsters of one random configured type, all with
 * one random combo, spawn on normal-floor tiles.
 */
package scripts.story

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.inceptus.generator.dungeon.DungeonMonster
import net.bytten.inceptus.logic.mob.effect.{BuffCombos, Combo}
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting._
import java.util.Random

import net.bytten.gameutil.{Direction, RandUtil, Vec2D}
import net.bytten.inceptus.model.block.BlockProperties.Floor
import net.bytten.inceptus.util.IdUtils

import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

class GlitchCity extends AdvancedScript[Scene] {

  def allowMonsters: Boolean = if (getArgs.length > 0) arg[java.lang.Boolean](0) else true
  def config() = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/glitchcity.json")

  def monsterTypes() = config.get("monsters").asList() map { id =>
    DungeonMonster.valueOf(id.asString)
  } toList

  /**
   * The Combo built from null joins the list as one more possible pick.
   */
  def combos() = new Combo(null) :: BuffCombos.combos()

  override def run(): Unit @cpsParam[Unit, Unit] = {
    val scenes = sceneIds
    val r = new Random
    // Every edge leads to a random scene of the map; the west edge leads back to the start
    for (d <- Direction.CARDINALS)
      getScene.setSceneLink(d, RandUtil.uniformChoice(r, scenes), true)
    // Must follow the loop, otherwise the random west link would replace the start link.
    getScene.setSceneLink(Direction.W, startSceneId, true)

    if (allowMonsters) {
      spawnMonsters()
    } else {
      cpsPass
    }
  }

  def sceneIds() = {
    val mapId = IdUtils.parentMapId(getScene.id)
    val map = getWorld.getPersist(Kind.MAP).getMap(mapId)
    for (
      x <- 0 until map.getWidth;
      y <- 0 until map.getHeight)
        yield IdUtils.childSceneId(mapId, x, y)
  }.toList

  def startSceneId = {
    val mapId = IdUtils.parentMapId(getScene.id)
    IdUtils.childSceneId(mapId, 0, 2)
  }

  /**
   * Yields tile centres, so tile (2, 3) becomes (2.5, 3.5).
   */
  def getFloorTiles(sc: Scene) = for (
    x <- 0 until sc.getWidth;
    y <- 0 until sc.getHeight;
    if sc.getBlock(x, y).getProperties.getFloor == Floor.NORMAL)
    yield new Vec2D(x+0.5, y+0.5)

  def spawnMonsters(): Unit = {
    val floors = getFloorTiles(getScene)
    val r = new Random
    val dm = RandUtil.uniformChoice(r, monsterTypes)
    val combo = RandUtil.uniformChoice(r, combos)
    // Positions are drawn with replacement, so mobs can stack on one tile; with no floor tiles
    // nothing spawns.
    for (i <- 0 until Math.min(3, floors.size)) {
      val pos = RandUtil.uniformChoice(r, floors)
      val mob = dm.create(getScene, false)
      mob.setGlitched(true)
      mob.setPosition(pos)
      combo.applyTo(mob)
      getScene.addMob(mob)
    }
  }
}
