/* Stand-in for the engine's self-drawn layer, written from the scripts' calls: a layer that ticks
 * while on top and receives the keys the player presses (the runner's `key`). Nothing is drawn:
 * when the runner asks for `state`, the top self-drawn layer is drawn once and each text or
 * picture it draws is printed as `[draw] ...`. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.frontend.layer.LayerView
import net.bytten.inceptus.player.PlayerData
import net.bytten.inceptus.view.{IPindxed, ISpriteFactory, Picture}

abstract class SelfDrawnLayer(engine: GameEngine) extends Layer(engine) {
  val graphics = new SelfDrawnLayer.Graphics
  val palette = new SelfDrawnLayer.Palette(engine)
  val font = SelfDrawnLayer.Font
  /** Nothing is drawn, so sprites are made without a factory. */
  def spriteFactory: ISpriteFactory = null

  def getEngine: GameEngine = engine
  def getPlayerData: PlayerData = engine.getPlayerData

  def draw(view: LayerView[_]): Unit = {}
}

object SelfDrawnLayer {
  /** The clip and offset a layer sets while drawing. */
  class Graphics {
    private var clip: AnyRef = null
    private var offset = (0, 0)
    def getClip(): AnyRef = clip
    def setClip(c: AnyRef): Unit = clip = c
    def clipRect(x: Int, y: Int, w: Int, h: Int): Unit = clip = (x, y, w, h)
    def getTransform(): (Int, Int) = offset
    def setTransform(t: (Int, Int)): Unit = offset = t
    def translate(x: Int, y: Int): Unit = offset = (offset._1 + x, offset._2 + y)
  }

  /** Prints what would be drawn. */
  class Palette(engine: GameEngine) {
    def drawString(g: Graphics, f: Font.type, text: String, x: Int, y: Int): Unit = engine.print("draw", text)
    def drawString(g: Graphics, f: Font.type, text: String, x: Int, y: Int, color: IPindxed): Unit =
      drawString(g, f, text, x, y)
    def drawPicture(g: Graphics, p: Picture, x: Int, y: Int): Unit = engine.print("draw", String.valueOf(p))
  }

  /** A fixed-width font. */
  object Font {
    def getCharW: Int = 8
  }
}
