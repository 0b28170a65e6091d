/* Stand-in for the engine's behaviour-tree conversions, written from the scripts' calls: plain and
 * continuation functions and blocks become nodes (a Unit one succeeds; a Boolean one gives its
 * result), a block passed for a value becomes a slot read afresh each time, a slot reads as its
 * value. */
package net.bytten.inceptus.scripting

import scala.language.implicitConversions
import scala.util.continuations._

package object behavior {
  type UnitFunc = () => Unit
  type BoolFunc = () => Boolean
  implicit def unitCodeToAction2(body: => Unit): Action = unitFuncToAction2(() => body)
  implicit def unitFuncToAction(f: () => Unit @cpsParam[Unit, Unit]): Action = Action { f(); true }
  implicit def unitFuncToAction2(f: () => Unit): Action =
    Action { f(); shiftUnit[Boolean, Unit, Unit](true) }
  def unitFuncToAction2(body: => Unit)(implicit d: DummyImplicit): Action = unitFuncToAction2(() => body)
  implicit def boolFuncToAction(f: () => Boolean @cpsParam[Unit, Unit]): Action = Action(f())
  implicit def boolFuncToAction2(f: () => Boolean): Action =
    Action(shiftUnit[Boolean, Unit, Unit](f()))
  implicit def unitCodeToAction(body: => Unit @cpsParam[Unit, Unit]): Action = Action { body; true }
  def boolFuncToAction2(body: => Boolean)(implicit d: DummyImplicit): Action = boolFuncToAction2(() => body)
  implicit def boolCodeToAction(body: => Boolean): Action =
    Action(shiftUnit[Boolean, Unit, Unit](body))
  implicit def slotToValue[T](s: RSlot[T]): T = s.get
  implicit def codeToRSlot[T](v: => T): RSlot[T] = RSlot(v)
  def slotToRSlot[T](s: Slot[T]): RSlot[T] = s
  def slotToWSlot[T](s: Slot[T]): WSlot[T] = s
}
