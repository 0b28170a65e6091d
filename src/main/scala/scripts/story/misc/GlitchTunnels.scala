package scripts.story.misc

import net.bytten.inceptus.scripting.{ScriptHook, AdvancedScript}
import assets.Assets
import net.bytten.gameutil.Vec2I
import net.bytten.inceptus.model.block.{Block, BlockRegistry}
import scripts.story.GlitchTunnelTeleport
import scala.util.continuations._

/**
 * Utility methods related to the glitch tunnels.
 */
trait GlitchTunnels {
  self: AdvancedScript[_] =>

  /** Populates the screen with the entrance to a glitch tunnel, open or closed
   * based on whether the player has the MISSINGLASSES item or not.
   *
   * @param name The name of the tunnel's exit.
   */
  def spawnTunnel(name: String) {
    // Left half of a two-block door centred on the top row: a width of 20 puts the halves at x 9
    // and 10.
    val tunnelDoorPos = new Vec2I(getScene.getWidth/2 - 1, 0)

    if (getInventory.contains("MISSINGLASSES")) spawnOpenDoors(tunnelDoorPos)
    else spawnClosedDoors(tunnelDoorPos)

    for (dx <- 0 until 2) {
      val blk = getScene.getBlockBounded(tunnelDoorPos.add(dx, 0))
      blk.setOnPlayerInteract(null)
      // Pushing either half teleports to the entry named after the exit; interaction is cleared so
      // only a push triggers it.
      blk.setOnPlayerPush(new ScriptHook(blk,
        classOf[GlitchTunnelTeleport], "glitchcity", name+"Entry"))
    }

    spawnGlitches(tunnelDoorPos)
  }

  private def br = Assets.getInstance().getRegistry(classOf[BlockRegistry])

  private def spawnOpenDoors(pos: Vec2I) {
    getScene.getBlockBounded(pos).reset(br.get("doubledoor_min+4").getIndex)
    getScene.getBlockBounded(pos.add(1,0)).reset(br.get("doubledoor_min+5").getIndex)
  }

  private def spawnClosedDoors(pos: Vec2I) {
    getScene.getBlockBounded(pos).reset(br.get("doubledoor_min+0").getIndex)
    getScene.getBlockBounded(pos.add(1,0)).reset(br.get("doubledoor_min+1").getIndex)
  }

  private def spawnGlitches(pos: Vec2I) {
    // Marks the six blocks to the sides of and below the two door halves.
    spawnGlitch(getScene.getBlockBounded(pos.add(-1,0)))
    spawnGlitch(getScene.getBlockBounded(pos.add(-1,1)))
    spawnGlitch(getScene.getBlockBounded(pos.add(0,1)))
    spawnGlitch(getScene.getBlockBounded(pos.add(1,1)))
    spawnGlitch(getScene.getBlockBounded(pos.add(2,1)))
    spawnGlitch(getScene.getBlockBounded(pos.add(2,0)))
  }

  private def spawnGlitch(blk: Block) {
    blk.setGlitch(true)
  }

  /** Occasionally makes a closed glitch tunnel on the screen blink open and
   * shut, as an ambient effect.  Will not do anything if there are no
   * closed glitch tunnels in the vicinity.
   */
  def animateTunnel(): Unit @cpsParam[Unit, Unit] = {
    // Targets the right half of the first closed door found.
    val tunnelPos = findTunnel() map (_.add(1,0))
    if (tunnelPos.isDefined && Math.random() < 0.25) {
      sleep(1000)
      getScene.getBlockBounded(tunnelPos.get).reset(
        br.get("doubledoor_min+2").getIndex)
      sleep(500)
      getScene.getBlockBounded(tunnelPos.get).reset(
        br.get("doubledoor_min+3").getIndex)
      sleep(1000)
      getScene.getBlockBounded(tunnelPos.get).reset(
        br.get("doubledoor_min+2").getIndex)
      sleep(100)
      // Ends on the closed right-half block that spawnClosedDoors uses.
      getScene.getBlockBounded(tunnelPos.get).reset(
        br.get("doubledoor_min+1").getIndex)
      playSound("closed_door_break")
    } else cpsPass
  }

  private def findTunnel(): Option[Vec2I] = {
    // Scans column by column, so the match with the smallest x wins.
    for (x <- 0 until getScene.getWidth) {
      for (y <- 0 until getScene.getHeight) {
        if (getScene.getBlockBounded(x,y).blockConfig.id ==
          "doubledoor_min+0")
          return Some(new Vec2I(x,y))
      }
    }
    return None
  }
}
