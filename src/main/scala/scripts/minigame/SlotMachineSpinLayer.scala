/*
 * Animates a three-reel slot machine overlay. It slides a background down into view and spins the
 * reels until each one lands on its preset symbol from nextPull. It then pauses, scrolls the
 * result quotes across a ticker strip, slides back out and pops itself from the engine. One shared
 * state value and one tick counter drive everything, and every state change resets ticks to zero.
 * Each tick advances the counter, lets each reel and the ticker react to the current state, then
 * steps the top-level state machine. onKeyDown always returns false.
 */
package scripts.minigame

import java.util

import scala.collection.JavaConversions._

import net.bytten.gameutil.Rect2I
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.frontend.layer.LayerView
import net.bytten.inceptus.logic.layer.SelfDrawnLayer
import net.bytten.inceptus.util.{GameDialog, Key}
import net.bytten.inceptus.view.{Pictures, Picture}

class SlotMachineSpinLayer(engine:GameEngine, nextPull:NextPull)
  extends SelfDrawnLayer(engine) {

  private val symbolSheet:Picture = new Pictures.Image("/images/slotsymbols.png")
  private val symbolW = 48
  private val symbolH = 48

  /**
   * Crops one 48x48 cell from the sheet's top row; for example, index 2 starts at x = 96.
   */
  private class Symbol(index:Int) {
    private val picture:Picture = new Pictures.Crop(symbolSheet,
                                    new Rect2I(index*symbolW, 0,
                                               symbolW, symbolH))
    def draw(x:Int, y:Int) {
      palette.drawPicture(graphics, picture, x, y)
    }
  }

  private val numSymbols = 4
  private val symbols:util.List[Symbol] =
    // The list position of each Symbol equals the integer that reels store in currentSymbols, so
    // symbols.get(n) draws symbol n.
    for (i <- 0 until numSymbols) yield new Symbol(i)

  /**
   * currentSymbols holds the visible symbols top-first, and pos is the pixel scroll offset that
   * grows as the reel moves down.
   */
  private class Cylinder(index:Int, x:Int, y:Int) {
    val targetSymbol = nextPull.cylinders(index)

    var speed = 8
    var currentSymbols:util.List[Int] = new util.ArrayList[Int]()
    var pos = 0
    var stopping = false

    def tick() {
      state match {
        // Reels whose index is at least the current one keep moving; reels before it have already
        // stopped.
        case Spinning(current) if current <= index =>
          pos += speed
          // After a full symbol height of scrolling, the bottom entry is dropped and pos is
          // rewound by 48, so the strip appears continuous.
          if (pos >= symbolH && currentSymbols.size > 0) {
            currentSymbols.remove(currentSymbols.size - 1)
            pos -= symbolH
          }
          // Refill from the top; once the spin time is over, the target
          // symbol is fed in and the reel slows down to stop on it.
          while (currentSymbols.size < 3) {
            // Only the reel now stopping gets its target, and only once. ticks restarts at each
            // stop, so each later reel spins for more than another spinTicks.
            if (current == index && ticks > spinTicks && !stopping) {
              currentSymbols.add(0, targetSymbol)
              stopping = true
              speed = 6
            } else {
              currentSymbols.add(0, nextPull.rand.nextInt(numSymbols))
              // Once the target is in, the next refill pushes it to the second entry and drops the
              // speed to 2.
              if (stopping) speed = 2
            }
          }
          // At speed 2 the reel snaps to pos 32 once pos passes 30. The third reel leads to
          // PauseOnResult instead of another spin.
          if (current == index && speed == 2 && pos >= 30 && stopping) {
            engine.getPlayer.playSound("casino_clunk")
            pos = 32
            if (current < 2) state = Spinning(current+1)
            else state = PauseOnResult
            ticks = 0
          }

        case _ =>
      }
    }

    def draw() {
      val clip = graphics.getClip()
      // The window is 64x112 pixels, and symbols are inset by 8 pixels (symbolW/6) horizontally.
      graphics.clipRect(x, y, 4*symbolW/3, 7*symbolH/3)
      try {
        var offs = 0
        for (symbol <- currentSymbols) {
          // The first entry is drawn one symbol height above pos, so new symbols scroll in from
          // above the window.
          symbols.get(symbol).draw(x + symbolW/6, y + pos + offs - symbolH)
          offs += symbolH
        }
      } finally {
        graphics.setClip(clip)
      }
    }
  }

  private val cylinders:util.List[Cylinder] =
    // The reels sit at x = 32, 112 and 192.
    for (i <- 0 until 3) yield new Cylinder(i, 32 + i*80, 16)

  private object TickerTape {
    private val slideInTicks = 22
    private val pauseTicks = 60
    private val slideOutTicks = 22

    /**
     * The strip is at (16, 144) and measures 256 by 16 pixels.
     */
    val rect = new Rect2I(16, 16*8 + 16, 16*16, 16)

    def tick() {
      state match {
        // Each quote gets 22 + 60 + 22 = 104 ticks and is replaced on the tick after that.
        case ScrollQuotes(_::rest) =>
          if (ticks > slideInTicks + pauseTicks + slideOutTicks) {
            if (rest.size > 0) state = ScrollQuotes(rest)
            else state = SlideOut
            ticks = 0
          } else if (ticks == slideInTicks + 1) {
            if (nextPull.result == Worthless)
              engine.getPlayer.playSound("fart")
            else
              engine.getPlayer.playSound("pickup_coin")
          }
        case _ =>
      }
    }

    def draw() {
      val origClip = graphics.getClip
      graphics.clipRect(rect.x, rect.y, rect.w, rect.h)
      try {
        state match {
          case ScrollQuotes(quote::_) =>
            // The width assumes every character is getCharW wide once text directives are removed.
            val quoteW = font.getCharW * GameDialog.stripTextDirectives(quote).length
            val midPos = rect.x + (rect.w - quoteW)/2
            // Slide in from the right, pause centered, slide out to the left
            val x = if (ticks < slideInTicks) {
              // progress runs from 0 toward 1, moving x from the strip's right edge to midPos.
              val progress = ticks / slideInTicks.toDouble
              (rect.x + rect.w + progress*(midPos - rect.x - rect.w)).toInt
            } else if (ticks < slideInTicks + pauseTicks) {
              midPos
            } else {
              val progress =
                (ticks - slideInTicks - pauseTicks).toDouble / slideOutTicks.toDouble
              (midPos + progress*(rect.x - quoteW - midPos)).toInt
            }
            palette.drawString(graphics, font, quote, x, rect.y + 3)
          case _ =>
        }
      } finally {
        graphics.setClip(origClip)
      }
    }
  }

  private val background:Picture = new Pictures.Image("/menus/slotmachine-slotsbg.png")

  private def investments = getPlayerData.getInvestments

  sealed private class State
  private case object SlideIn extends State
  private case class Spinning(cylinder:Int) extends State
  private case object PauseOnResult extends State
  private case class ScrollQuotes(quotes:List[String]) extends State
  private case object SlideOut extends State

  private val slideTicks = 5
  private val spinTicks = 32
  private val pauseTicks = 22
  /**
   * The offset is -176 pixels, so the layer starts and ends fully above its resting position.
   */
  private val slideOffset = -16*11

  private var state:State = SlideIn
  private var ticks:Int = 0

  private def slideProgress = (ticks+0.0)/slideTicks

  override def draw(view:LayerView[_]) {
    super.draw(view)
    val origXfm = graphics.getTransform
    state match {
      case SlideIn =>
        // At tick 0 the drawing is shifted up 176 pixels, and the shift shrinks to 0 as
        // slideProgress reaches 1.
        graphics.translate(0, ((1.0-slideProgress) * slideOffset).toInt)
      case SlideOut =>
        graphics.translate(0, (slideProgress * slideOffset).toInt)
      case _ =>
    }
    try {
      palette.drawPicture(graphics, background, 0, 0)
      cylinders.foreach { _.draw() }
      TickerTape.draw()
    } finally {
      graphics.setTransform(origXfm)
    }
  }

  /**
   * ticks is incremented before the reels and ticker see it, and they run before the state machine
   * below can reset it.
   */
  override def tick() {
    super.tick()
    ticks += 1

    cylinders.foreach { _.tick() }
    TickerTape.tick()

    state match {
      case SlideIn =>
        if (ticks > slideTicks) {
          state = Spinning(0)
          ticks = 0
        }
      case Spinning(_) =>
      case PauseOnResult =>
        if (ticks > pauseTicks) {
          // The quote list is taken from nextPull only now, after the pause of more than 22 ticks.
          state = ScrollQuotes(nextPull.quotes)
          ticks = 0
          if (nextPull.result != Worthless)
            engine.getPlayer.playSound("casino_jackpot")
        } else if (nextPull.result != Worthless && ticks % 10 == 0) {
        } else if (nextPull.result == Worthless && ticks == 20) {
        }
      case ScrollQuotes(_) =>
      case SlideOut =>
        if (ticks > slideTicks) {
          // The layer removes itself once the slide-out has run for more than slideTicks.
          engine.popLayer(this)
        }
      case _ =>
    }
  }

  override def onKeyDown(k:Key) = false
}
