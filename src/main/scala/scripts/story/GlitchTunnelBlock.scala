/*
 * Resets the attached block with a fixed argument on each run, as long as world persistence holds
 * no scene for the tunnel's exit.
 */
package scripts.story

import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.persist.Persist.Kind
import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.util.IdUtils
import util.continuations._

class GlitchTunnelBlock extends AdvancedScript[Block] {
  def tunnelName = arg[String](0)

  /**
   * This is built the same way as GlitchTunnelTeleport.exitRedirect, so for tunnel "t1" in world
   * "w1" both name the "tunnelExit" child of "map:w1-t1".
   */
  def exitRedirect = IdUtils.childSceneId(
    "map:" + getPlayerData.getCurrentNormalizedWorldName + "-" + tunnelName,
    "tunnelExit")

  override def run(): Unit @cpsParam[Unit, Unit] = {
    val wp = getWorld.getPersist(Kind.WORLD)
    // Reset the block while the tunnel's exit scene hasn't been generated yet
    if (wp.getScene(exitRedirect) == null)
      getAttachedTo().reset("palace_ext_min+2")
  }
}
