/*
 * Runs the shared librarian interaction for a pet librarian mob, with faceToFace overridden to
 * true.
 */
package scripts.pets

import net.bytten.inceptus.model.mob.PetLibrarianMob
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.npcs.Librarian

class LibrarianInteractScript
extends AdvancedScript[PetLibrarianMob] with Librarian with PetUtil {
  override def faceToFace = true
  def run() = interact()
}
