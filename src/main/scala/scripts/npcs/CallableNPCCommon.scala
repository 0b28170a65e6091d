/*
 * Shared base for callable scripts that checks at runtime whether the mixing script is an
 * NPCScript and requires interact and portrait.
 */
package scripts.npcs

import scala.util.continuations._

import net.bytten.inceptus.scripting.AdvancedScript
import net.bytten.inceptus.scripting.NPCScript

trait CallableNPCCommon {
  this: AdvancedScript[_] =>

  def npcScript: Option[NPCScript] =
    if (this.isInstanceOf[NPCScript]) Some(this.asInstanceOf[NPCScript])
    else None

  def faceToFace = npcScript.isDefined
  def interact(): Unit @suspendable
  def portrait: String
}
