/* Stand-in for the engine's mob action (a sword thrust, a tool use): its id from /data/actions.json
 * (an unknown id is an error), its direction and its config there. */
package net.bytten.inceptus.model.mob

import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.gameutil.Direction
import net.bytten.json.JSON

class Action(val id: String, val direction: Direction, given: JSON) {
  def this(id: String, direction: Direction) = this(id, direction, null)
  /** An action with its config given (e.g. an item's), instead of the one in the list. */
  def this(id: String, config: JSON, direction: Direction) = this(id, direction, config)
  val config: JSON = {
    val all = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/actions.json")
    if (!all.has(id)) throw new IllegalArgumentException("no such action: " + id)
    if (given != null) given else all.get(id)
  }
  /** A touch or attack with its bounds or config, as the boss scripts make them. */
  def this(id: String, args: Any*) = this(id, Action.directionIn(args))
  def getDamage: Double = config.getDouble("damage", 0)
  /** Where it reaches, relative to the mob: a tile-sized square one tile ahead in its direction
   * (the mob's own square with no direction). */
  def getShape(m: Mob): net.bytten.gameutil.Collidable2D = {
    val d = if (direction == null) new net.bytten.gameutil.Vec2D(0, 0) else direction.toVec2D
    new net.bytten.gameutil.Rect2D(d.x - 0.5, d.y - 0.5, 1, 1)
  }
  /** The item it is used with. */
  var equipment: net.bytten.inceptus.item.GameItem = null
  def setEquipment(i: net.bytten.inceptus.item.GameItem): Unit = equipment = i
}

object Action {
  def directionIn(args: Seq[Any]): Direction = args.collectFirst { case d: Direction => d }.orNull
}
