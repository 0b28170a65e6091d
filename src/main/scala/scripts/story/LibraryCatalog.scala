/*
 * Opens the library catalog screen by pushing a new LibraryCatalogLayer onto the engine, whatever
 * game object the script is attached to.
 */
package scripts.story

import net.bytten.inceptus.logic.layer.LibraryCatalogLayer
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.scripting.AdvancedScript

class LibraryCatalog[AttachedT <: GameObject] extends AdvancedScript[AttachedT] {

  def run() = {
    getEngine.pushLayer(new LibraryCatalogLayer(getEngine))
  }
}
