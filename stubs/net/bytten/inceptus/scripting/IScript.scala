/* Stand-in for the engine's script interfaces. */
package net.bytten.inceptus.scripting

import net.bytten.inceptus.{GameEngine, IWorld}
import net.bytten.inceptus.model.Scene

trait IScript[+T] {
  def start(): Unit = {}
  def tick(): Unit
  def isFinished: Boolean
  def isWorldFrozen: Boolean = false
}

trait IGameInitScript {
  def init(engine: GameEngine): Unit
}

trait IWorldInitScript {
  def init(engine: GameEngine, world: IWorld, scene: Scene): Unit
}
