/* Stand-in for the engine's full-screen title overlay: prints its text (and image name), stays
 * on top for fadeIn + duration + fadeOut ms, then closes. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.view.Pictures

class ImageOverlayLayer(engine: GameEngine, image: Pictures.Image, duration: Double, fadeIn: Double,
                        fadeOut: Double) extends Layer(engine) {
  private var text = ""
  private var end = -1.0
  def setText(t: String): Unit = text = t

  override def show(): Unit =
    engine.print("title", text + (if (image != null) " (" + image.name + ")" else ""))

  override def tick(): Unit = {
    super.tick()
    if (end < 0) end = engine.getTime + fadeIn + duration + fadeOut
    if (engine.getTime >= end) close()
  }
}
