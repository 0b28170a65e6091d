/* Stand-in for the engine's "new thing" notice layer, written from the scripts' calls: a title
 * and a text shown in one box, printed as `[new] title: text`; it closes once shown. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine
import net.bytten.json.JSON

class NewThingLayer(engine: GameEngine, config: JSON, title: String, subtitle: String, text: String)
    extends Layer(engine) {
  override def tick(): Unit = {
    engine.print("new", title + ": " + text)
    close()
  }
}
