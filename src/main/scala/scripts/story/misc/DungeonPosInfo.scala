/*
 * Pairs a dungeon's exit scene id with its biome id, and works out which way that exit lies from
 * the player's last visited scene on the same map. direction reads grid positions from the last id
 * segment of both scenes, subtracts them and snaps the result to the nearest cardinal.
 * directionName turns that result into a localized "directions:" string.
 */
package scripts.story.misc

import java.util

import assets.{Assets, Strings}
import net.bytten.gameutil.Direction
import net.bytten.inceptus.generator.BiomeRegistry
import net.bytten.inceptus.player.PlayerData
import net.bytten.inceptus.util.IdUtils
import net.bytten.gameutil.RandUtil._

class DungeonPosInfo(val exitSceneId: String, val biomeId: String) {
  def biome = Assets.getInstance().getRegistry(classOf[BiomeRegistry]).
    get(biomeId)

  def direction(pd: PlayerData) = {
    val mapId = IdUtils.parentMapId(exitSceneId)
    val lastSceneOnMap = pd.getLastScenePerMap.get(mapId)

    // If no scene is recorded for the exit's map, or if either id has no position that can be
    // parsed, the result is Direction.O.
    if (lastSceneOnMap == null) Direction.O
    else {
      val dungeonPos = IdUtils.idVec2I(IdUtils.idLast(exitSceneId))
      val playerPos = IdUtils.idVec2I(IdUtils.idLast(lastSceneOnMap))

      if (dungeonPos == null || playerPos == null) Direction.O
      else {
        val displ = dungeonPos.subtract(playerPos)
        // A zero displacement means the player is on the exit's own cell, so a random cardinal is
        // picked from an unseeded Random.
        if (displ.isZero)
          uniformChoice(new util.Random(), Direction.CARDINALS)
        else
          displ.nearestCardinalDirection
      }
    }
  }

  def directionName(pd: PlayerData) =
    Strings.get("directions:"+direction(pd).name().toLowerCase)
}
