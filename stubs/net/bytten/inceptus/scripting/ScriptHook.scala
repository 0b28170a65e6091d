/* Stand-in for the engine's script hook: a script class with its args, started on an object. */
package net.bytten.inceptus.scripting

import net.bytten.inceptus.IWorld
import net.bytten.inceptus.model.{GameObject, Scene}
import net.bytten.inceptus.model.mob.Mob

class ScriptHook(val obj: GameObject, val cls: Class[_], var args: Array[AnyRef]) extends java.io.Serializable {
  def this(obj: GameObject, cls: Class[_], args: AnyRef*) = this(obj, cls, args.toArray)
  def this(obj: GameObject, className: String, args: AnyRef*) = this(obj, Class.forName(className), args.toArray)

  def prependArg(arg: Any): Unit = args = arg.asInstanceOf[AnyRef] +: args

  def startScript(world: IWorld, scene: Scene, activator: Mob): Unit = {
    val s = cls.getDeclaredConstructor().newInstance().asInstanceOf[AbstractScript[GameObject]]
    s.attach(world.engine, obj, args)
    s.activator = activator
    obj match {
      case m: Mob if m.getScript eq this => m.running = s
      case _ =>
    }
    s.start()
    world.addScript(s)
  }
}
