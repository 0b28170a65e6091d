/* Stand-in for the engine's player mob: player index 0 is the local player. */
package net.bytten.inceptus.model.mob

import net.bytten.inceptus.player.PlayerData
import net.bytten.inceptus.logic.layer.menu.YesNoMenuLayer

class PlayerMob(id: String) extends Mob(id) {
  tags.add("player")
  var index = 0
  /** The player flashes red when down to their last heart. */
  def isFlashingRed: Boolean = hearts <= 1
  /** The player's logic (fainting and other states). */
  private val logic = new net.bytten.inceptus.logic.mob.PlayerMobLogic
  override def logicCache(): AnyRef = logic

  def this(id: String, data: PlayerData, index: Int) = {
    this(id); this.index = index; tags.add("player" + index); hearts = data.getHearts(index)
  }
  /** Where the player came into the current scene. */
  private var initialScenePosition: net.bytten.gameutil.Vec2D = null
  def getInitialScenePosition: net.bytten.gameutil.Vec2D = initialScenePosition
  def setInitialScenePosition(p: net.bytten.gameutil.Vec2D): Unit = initialScenePosition = p
  /** Where a held item is shown, relative to the player. */
  /** A mob the player lifted moves with the player. */
  override def tick(): Unit = {
    super.tick()
    holding match {
      case m: Mob => m.setPosition(position)
      case _ =>
    }
  }
  def getHoldingOffset: net.bytten.gameutil.Vec2D = new net.bytten.gameutil.Vec2D(0, -1)
  def getPlayerIndex(): Int = index
  /** The player drawn with another sheet (null: their own): "[sheet] #player name". */
  def setSpritesheetName(name: String): Unit = {
    spriter.setSheetName(name)
    if (scene != null) scene.world.engine.print("sheet", "#player " + name)
  }

  /** The engine asks the player "[confirm] scene request: <scene>"; yes agrees (runs onAgree);
   * either answer clears the request. */
  override def setSceneRequest(r: SceneRequest): Unit = {
    super.setSceneRequest(r)
    if (r != null) scene.world.engine.pushLayer(new YesNoMenuLayer(scene.world.engine,
      "scene request: " + r.targetSceneId, new YesNoMenuLayer.IResultListener {
        def setResult(yes: Boolean): Unit = {
          if (sceneRequest eq r) sceneRequest = null
          if (yes) r.onAgree.run()
        }
      }))
  }
}

object PlayerMob {
  type SceneRequest = net.bytten.inceptus.model.mob.SceneRequest
}
