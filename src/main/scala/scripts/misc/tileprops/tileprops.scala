/*
 * Stamps tile "props", which are functions from a position and a step counter t to an optional
 * tile, into a script's scene and later restores what they covered. Tiles are given as indices or
 * as block names looked up in the BlockRegistry. The TilePropDef builders turn an occupancy test
 * or a per-step list of rectangles into such a function. A TileProp records each block it
 * overwrites, so resetTiles can restore those blocks before the next apply.
 */
package scripts.misc

import assets.Assets
import net.bytten.gameutil.{Rect2I, Vec2I}
import net.bytten.inceptus.model.block.BlockRegistry
import net.bytten.inceptus.scripting.AdvancedScript
import scala.collection.mutable.Map

package object tileprops {

  case class TileIndex(index: Int)
  object TileIndex {
    def apply(tileName: String) = new TileIndex(
      Assets.getInstance().getRegistry(classOf[BlockRegistry])
        .get(tileName).getIndex)
  }

  implicit def toTileIndex(i: Int): TileIndex = TileIndex(i)
  implicit def toTileIndex(name: String): TileIndex = TileIndex(name)

  type TilePropDef = (Vec2I, Int) => Option[TileIndex]
  object TilePropDef {

    def apply(tileProp: TilePropDef) = tileProp

    def apply(tile: TileIndex, spaceOccupied: (Vec2I, Int) => Boolean) =
      (pos: Vec2I, t: Int) => if (spaceOccupied(pos, t)) Some(tile) else None

    def apply(tile: TileIndex, shape: (Int) => Seq[Rect2I]) =
      (pos: Vec2I, t: Int) =>
        // Any rectangle containing pos yields the same tile.
        shape(t).find(r => r.contains(pos)).map((r) => tile)

  }

  // Lets the wrapped prop appear progressively: a position only gets its
  // tile once the diagonal front advancing with t has passed it.
  def gradual(tileProp: TilePropDef): TilePropDef = {
    (pos: Vec2I, t: Int) =>
      // Example: at t=3 the front is 18, so (1,0) scores 9 and gets its tile, while (0,1) and
      // (2,0) score 18 and stay empty; at t=0 nothing shows.
      if (pos.x*9 + pos.y*18 >= t*6) None else tileProp(pos,t)
  }

  trait TileProps {
    // getScene comes from the AdvancedScript this trait must be mixed into.
    this: AdvancedScript[_] =>

    case class TileProp(defn: TilePropDef) {
      // Original tile of every block this prop has replaced
      private var occupiedTiles = Map[Vec2I,TileIndex]()
      private var t = 0
      def occupied(pos: Vec2I) = occupiedTiles contains pos
      def resetTiles() = {
        occupiedTiles foreach { case (pos, tile) =>
          getScene.getBlock(pos).reset(tile.index) }
        occupiedTiles = Map()
      }
      def applyTiles() = {
        // Restoring first makes occupiedTiles record the scene's own tiles rather than the prop's
        // tiles from the last step.
        resetTiles()
        val rect = clipRect getOrElse new Rect2I(0, 0,
          getScene.getWidth, getScene.getHeight)
        for (x <- rect.x until rect.right; y <- rect.y until rect.bottom) {
          val pos = new Vec2I(x,y)
          defn(pos, t) match {
            case Some(tile) =>
              val blk = getScene.getBlock(x,y)
              occupiedTiles(pos) = blk.getIndex
              blk.reset(tile.index)
            case None =>
          }
        }
        t += 1
      }
    }

    private var controlledTileProps: List[TileProp] = List()

    /**
     * The default scans the whole scene; overriding it limits each apply to one rectangle.
     */
    def clipRect: Option[Rect2I] = None

    def controlTileProp(tileProp: TileProp) = {
      tileProp.applyTiles()
      controlledTileProps ::= tileProp
    }

    def updateTileProps() = {
      // Props are only reset and dropped here, not reapplied.
      controlledTileProps.foreach(_.resetTiles())
      controlledTileProps = List()
    }
  }
}
