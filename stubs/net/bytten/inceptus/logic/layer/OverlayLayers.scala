/* Stand-in for the engine's overlay layers (fades, credits, the library catalog, tutorials): each
 * prints itself when it comes to the top and closes by itself, as nothing is drawn. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine

/** A fade of the screen from (direction -1) or to (direction 1) the colour 0xRGB, by speed each
 * frame: "[fade] in|out 0xRGB"; it closes when done. */
class FadeLayer(engine: GameEngine, val color: Int, val direction: Int, val speed: Double) extends Layer(engine) {
  private var alpha = if (direction < 0) 1.0 else 0.0

  override def show(): Unit = engine.print("fade", (if (direction < 0) "in" else "out") + " 0x" + color.toHexString)

  override def tick(): Unit = {
    super.tick()
    alpha += direction * speed
    if (alpha <= 0 || alpha >= 1) close()
  }
  /** Drawn over the scene or alone; nothing is drawn here. */
  private var overlay = true
  def setOverlay(b: Boolean): Unit = overlay = b
  /** The layer put on top once this one closes. */
  private var next: Layer = null
  def followedBy(l: Layer): Unit = next = l
  override def onRemoved(): Unit = if (next != null) engine.pushLayer(next)
}

/** A layer shown for one frame: "[layer] Name". */
abstract class OverlayLayer(engine: GameEngine) extends Layer(engine) {
  override def tick(): Unit = { super.tick(); close() }
}

/** The credits roll. */
class CreditsLayer(engine: GameEngine) extends OverlayLayer(engine)

/** The library's catalog of lost books: "[catalog] BOOK owned|lost" a book. */
class LibraryCatalogLayer(engine: GameEngine) extends OverlayLayer(engine) {
  override def show(): Unit = {
    super.show()
    val owned = engine.getPlayerData.getInventory
    for (b <- new net.bytten.inceptus.item.LibraryBookRegistry().assets)
      engine.print("catalog", b.id + (if (owned.contains(b.id)) " owned" else " lost"))
  }
}
