/*
 * Teleport that first applies each deferred blueprint from argument 0 to the world, then teleports
 * through the parent's logic to the named target in argument 1.
 */
package scripts
import net.bytten.inceptus.generator.mapgen.DeferredBlueprint
import net.bytten.inceptus.model.ISceneMappingLinks._
import scala.util.continuations._

class GenerateTeleportScript extends TeleportScript {
  def deferredBlueprints: List[DeferredBlueprint] =
    arg[DeferredBlueprint](0) :: Nil
  override def teleportTarget: Either[String, WarpInfo] = Left(arg[String](1))

  override protected def performTeleport(attachedToBlock: Boolean) = {
    for (blueprint <- deferredBlueprints) {
      blueprint(getWorld)
    }
    super.performTeleport(attachedToBlock)
  }
}
