/*
 * Teleports the player to a scene id or a WarpInfo given as the first argument. When attached to a
 * Block, run records a usable warp at a floor spot near the block, and performTeleport records
 * another at the player mob's position after teleporting. If there is an activator and
 * waitForAgreement is set, it sends a scene request and waits frame by frame for its callback
 * before teleporting; otherwise it teleports at once.
 */
package scripts

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.ISceneMappingLinks.WarpInfo
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.PlayerMob
import scala.util.continuations._

class TeleportScript extends AdvancedScript[GameObject] {

  stickToPlayer = true

  /**
   * Possible inputs: 
   * scene id
   * warp info object
   */
  def teleportTarget: Either[String, WarpInfo] = 
    if (arg[AnyRef](0).isInstanceOf[WarpInfo])
      Right(arg[WarpInfo](0))
    else
      Left(arg[String](0))

  /**
   * When false, run skips the scene request and teleports immediately.
   */
  var waitForAgreement = true

  private def warpTargetSceneId = teleportTarget match {
    case Left(id) => id
    // A WarpInfo target names its scene through warpRedirect, which is also what the pending
    // request is matched against.
    case Right(warp) => warp.warpRedirect
  }

  protected def performTeleport(attachedToBlock:Boolean): Unit @cps[Unit] = {
    if (teleportTarget.isRight) {
      val warp = teleportTarget.right.get
      teleport(warp.warpRedirect, warp.warpPos)
    } else {
      teleport(teleportTarget.left.get)
    }
    if (attachedToBlock) {
      val pd = getPlayerData()
      val mapId = pd.getCurrentMapId()
      val warpInfo = new WarpInfo(getScene().id, 
          getScene().getPlayerMob().getPosition(), true)
      pd.addUsableWarp(mapId, getScene().id, warpInfo)
    }
  }

  override def run(): Unit @cps[Unit] = {
    val attachedToBlock = getAttachedTo().isInstanceOf[Block]
    if (attachedToBlock) {
      val pd = getPlayerData()
      val mapId = pd.getCurrentMapId()
      val warpInfo = new WarpInfo(getScene().id, nearbyFloorPos(), true)
      pd.addUsableWarp(mapId, getScene().id, warpInfo)
    }

    if (getActivator() != null && waitForAgreement) {
      var allowWarp = false
      val a = getActivator()
      a.setSceneRequest(
        new PlayerMob.SceneRequest(warpTargetSceneId,
            a.getPosition().floor(), true,
          new Runnable() { def run() = {
            allowWarp = true
          } }
      ))
      
      // Wait while our scene request is still pending
      while (a.getSceneRequest() != null
          && a.getSceneRequest().targetSceneId == warpTargetSceneId
          && !allowWarp) {
        // The loop ends without teleporting if the request is cleared or replaced by one for
        // another scene. The teleport happens only here, once the callback has set allowWarp.
        nextFrame()
        // cpsPass gives the else branch the same @cps type as performTeleport, which the
        // continuations plugin requires of both branches.
        if (allowWarp) performTeleport(attachedToBlock) else cpsPass
      }
    }
    else {
      performTeleport(attachedToBlock)
    }
  }

}
