/*
 * Runs a slot-machine stock minigame screen. It draws a price-sorted table of investment symbols
 * with holdings and values, and a cursor moves over those rows plus a final lever row. Confirming
 * a stock opens buy/sell menus; confirming the lever pushes a spin layer. Each tick fetches a pull
 * from nextPull when none is pending and shows its headline. Removing the spin layer starts a
 * timed phase where shown prices slide toward the pull's post-pull prices. When that phase ends,
 * the prices are written to investments and currentPull is cleared, so the next tick fetches
 * another pull.
 */
package scripts.minigame

import java.util.Comparator

import assets.Strings
import net.bytten.gameutil.CollectionUtil
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.frontend.layer.LayerView
import net.bytten.inceptus.logic.layer.menu.MenuItem.IListener
import net.bytten.inceptus.logic.layer.menu._
import net.bytten.inceptus.logic.layer.{NewThingLayer, SelfDrawnLayer, TextBoxLayer}
import net.bytten.inceptus.player.Investments
import net.bytten.inceptus.util.Key
import net.bytten.inceptus.view.ITweakable.AnimKind
import net.bytten.inceptus.view.{IPindxed, ISprite, Picture, Pictures, Pindxed, Spriter}
import net.bytten.json.JSON
import platform.PlatformAPI

import scala.collection.JavaConversions._
import scala.math.min

class SlotMachineLayer(engine: GameEngine,
                       nextPull: () => NextPull) extends SelfDrawnLayer(engine) {
  /**
   * Looked up from player data on every call rather than stored in a field.
   */
  private def investments: Investments = getPlayerData.getInvestments

  private def showHeadlines() {
    val title = Strings.get("ui/gambling:headlineTitle")
    engine.pushLayer(new NewThingLayer(engine, JSON.`object`(),
      title, "", currentPull.headline))
  }

  private val background: Picture = new Pictures.Image("/menus/slotmachine-background.png")
  private val darkTextColor = new Pindxed()
  private val lightTextColor = Pindxed.swap4(darkTextColor)

  /**
   * Sorted ascending by price once at construction, so row order and selection indices stay fixed
   * even after pulls change prices.
   */
  private val symbols: java.util.List[String] = CollectionUtil.sorted(investments.getSymbols,
    new Comparator[String] {
    def compare(a: String, b: String) = investments.getPrice(a) - investments.getPrice(b)
  })
  /**
   * Rows 0 to symbols.size-1 select a stock; the value symbols.size selects the lever button row.
   */
  var selection: Int = 0
  /**
   * The price slide lasts 45 ticks, then 22 pause ticks follow; tick commits the pull once ticks
   * exceeds 67.
   */
  private val applyingPullTicks = 45
  private val applyingPullPauseTicks = 22
  /**
   * Null means no pull has been fetched yet; confirm ignores input while it is null.
   */
  var currentPull: NextPull = null
  var applyingPull = false
  /**
   * Reset to 0 both when the spin layer is removed and when a pull is committed; drives price
   * interpolation and sound timing.
   */
  var ticks = 0

  private lazy val lever = new Spriter("slotmachine-lever", 0) {
    setAnimationKind(AnimKind.NONE)
    setAnimationSlowness(2)
  }
  /**
   * Built lazily in draw; pullLever nulls it so draw rebuilds the sprite after the lever's
   * animation kind changes.
   */
  private var leverSprite: ISprite = null

  override def draw(view: LayerView[_]) {
    super.draw(view)
    StocksPage.draw()

    // The lever sits right of the 288-pixel-wide table; the finally block undoes the shift even if
    // sprite drawing throws.
    graphics.translate(18*16, 0)
    try {
      if (leverSprite == null)
        leverSprite = lever.createSprite(spriteFactory)
      leverSprite.draw()
    } finally {
      graphics.translate(-18*16, 0)
    }
  }

  private def drawString(text: String, x: Int, y: Int, color: IPindxed): Unit =
    // Every label drawn through here is shifted down 3 pixels; drawButton calls the palette
    // directly and is not shifted.
    palette.drawString(graphics, font, text, x, y+3, color)

  private object StocksPage {
    def draw() {
      drawTopBar()
      drawStocks()
      drawButton()
    }

    def drawButton() {
      val baseText = Strings.get("ui/gambling:leverButton")
      val text = if (selection == symbols.size) "> " + baseText + " <"
                 else baseText
      val textW = font.getCharW * text.length
      // Centres the label in 288 pixels: a 12-character label with 8-pixel characters starts at
      // (288-96)/2 = 96.
      val x = (18*16 - textW) / 2
      val y = 9*16+8
      palette.drawString(graphics, font, text, x, y)
    }

    def drawTopBar() {
      palette.drawPicture(graphics, background, 0, 0)

      drawString(Strings.get("ui/gambling:slotMachineTitle"), 1*16, 0,
        lightTextColor)

      val fundsStr = Strings.get("ui/gambling:funds", investments.getMoney:java.lang.Long)
      val fundsWidth = font.getCharW * fundsStr.length
      drawString(fundsStr, 17*16 - fundsWidth, 0,
        lightTextColor)
    }

    /**
     * While a pull applies, the price moves linearly toward the post-pull price: from 10 to 30, at
     * tick 9 progress is 0.2, giving 14; from tick 45 on, the final price is shown.
     */
    private def getPrice(symbol: String) = {
      val currentPrice = investments.getPrice(symbol)
      if (applyingPull) {
        if (ticks < applyingPullTicks) {
          val progress = ticks.toDouble / applyingPullTicks
          (currentPrice +
            (currentPull.postPullPrice(symbol) - currentPrice) * progress).round.toInt
        }
        else currentPull.postPullPrice(symbol)
      } else
        currentPrice
    }

    private def stockPriceFormat(symbol: String) =
      // Only symbols in the current pull get a colour prefix, and only while the pull applies;
      // Worthless results get one colour, others another.
      if (applyingPull && currentPull.symbols.contains(symbol))
        currentPull.result match {
          case Worthless => "#{color:p500}$${0}"
          case _ => "#{color:p030}$${0}"
        }
      else "$${0}"

    def drawStocks() {
      val stockX = 2*16
      val priceX = 5*16+8
      val quantityX = 10*16+8
      val valueX = 13*16

      drawString(Strings.get("ui/gambling:headingStocks"), stockX-8, 1*16,
        darkTextColor)
      drawString(Strings.get("ui/gambling:headingPrice"), priceX-8, 1*16,
        darkTextColor)
      drawString(Strings.get("ui/gambling:headingQuantity"), quantityX-8, 1*16,
        darkTextColor)
      drawString(Strings.get("ui/gambling:headingValue"), valueX-8, 1*16,
        darkTextColor)

      var y = 2*16
      var i = 0

      // Starts from cash, so the total line shows cash plus the displayed value of all holdings;
      // Long keeps price times holdings from overflowing Int.
      var total: Long = investments.getMoney
      for (symbol <- symbols) {
        if (i == selection)
          drawString(">", stockX - 16, y, darkTextColor)
        
        drawString(symbol, stockX, y, darkTextColor)
        drawString(Strings.format(stockPriceFormat(symbol),
          getPrice(symbol):java.lang.Integer), priceX, y,
          darkTextColor)
        drawString(investments.getHoldings(symbol).toString, quantityX, y,
          darkTextColor)
        val value = getPrice(symbol).toLong * investments.getHoldings(symbol)
        total += value
        drawString(Strings.format(stockPriceFormat(symbol),
          value:java.lang.Long), valueX, y,
          darkTextColor)

        y += 16
        i += 1
      }
      
      drawString(Strings.get("ui/gambling:totalValue", total:java.lang.Long),
        1*16, y, darkTextColor)
    }
  }

  override def tick() {
    super.tick()
    
    ticks += 1

    // Runs right after each committed pull as well as on the first tick, so every new pull shows
    // its headline once.
    if (currentPull == null) {
      currentPull = nextPull()
      showHeadlines()
    }

    if (applyingPull) {
      if (ticks > applyingPullTicks+applyingPullPauseTicks) {
        // time's up
        applyingPull = false
        ticks = 0
        // Prices are stored here only after the animation; until then getPrice just displays
        // interpolated values.
        currentPull.symbols foreach { sym =>
          val oldPrice = investments.getPrice(sym)
          val newPrice = currentPull.postPullPrice(sym)
          investments.setPrice(sym, newPrice)
          // Awards the achievement when a held symbol's price at least doubles, e.g. 15 to 30.
          if (newPrice >= oldPrice * 2 && investments.getHoldings(sym) > 0)
            PlatformAPI.setAchievement("leverage")
        }
        investments.setLeverPulls(investments.getLeverPulls+1)
        currentPull = null
      } else if (ticks < applyingPullTicks) {
        // Coin sounds play at ticks 20 and 40 of the slide for any result other than Worthless.
        if (ticks % 20 == 0) {
          if (currentPull.result != Worthless) {
            engine.getPlayer.playSound("pickup_coin")
          }
        }
      } else if (ticks == applyingPullTicks) {
        if (currentPull.result == Worthless) {
          engine.getPlayer.playSound("fart")
        }
      }
    }
  }

  override def onKeyDown(k: Key) = {
    // While a pull applies, every key is reported unhandled and nothing changes.
    if (applyingPull) false
    else {
      if (super.onKeyDown(k)) true
      else {
        if (k.isConfirm) {
          confirm()
          true
        }
        else if (k.isCancel) {
          getEngine.popLayer(this)
          true
        }
        else if (k.isUp) {
          // Wraps through the lever row: moving up from row 0 lands on the lever.
          selection -= 1
          if (selection < 0)
            selection = symbols.size
          true
        }
        else if (k.isDown) {
          selection += 1
          if (selection > symbols.size)
            selection = 0
          true
        }
        else if (k == Key.PAUSE1) {
          // The first press jumps the cursor to the lever; a second press pulls it.
          if (selection == symbols.size)
            confirm()
          else
            selection = symbols.size
          true
        }
        else false
      }
    }
  }

  private def confirm() {
    if (currentPull == null) return

    if (selection < symbols.size)
      trade(symbols.get(selection))
    else {
      pullLever()
    }
  }

  private def pullLever() {
    engine.getPlayer.playSound("casino_lever")
    lever.setAnimationKind(AnimKind.FORWARDS)
    // Forces draw to recreate the sprite so it picks up the FORWARDS animation kind.
    leverSprite = null
    engine.pushLayer(new SlotMachineSpinLayer(engine, currentPull) {
      // The result phase starts only once the spin layer leaves the stack, with ticks zeroed so
      // interpolation starts at progress 0.
      override def onRemoved() {
        super.onRemoved()
        applyingPull = true
        ticks = 0
      }
    })
  }

  private def trade(symbol: String) {
    val menu = new Menu(Strings.get("ui/gambling:tradeTitle", symbol))
    menu.add(new MenuItem(Strings.get("ui/gambling:tradeBuy"),
      new IListener() {
        override def onChoose(item: MenuItem) {
          buy(symbol)
        }
      }))
    menu.add(new MenuItem(Strings.get("ui/gambling:tradeSell"),
      new IListener {
        override def onChoose(item: MenuItem) {
          sell(symbol)
        }
      }))
    // A null listener means choosing this item performs no action.
    menu.add(new MenuItem(Strings.get("ui/gambling:tradeCancel"), null))
    engine.pushLayer(new MenuLayer(engine, menu))
  }

  /**
   * The action is by-name, so it runs only when Yes is chosen.
   */
  private def ifConfirm(msg: String)(action: => Unit) {
    val menu = new Menu(msg)
    menu.add(new MenuItem(Strings.get("ui/common:yes"), new IListener {
      override def onChoose(item: MenuItem) {
        action
      }
    }))
    menu.add(new MenuItem(Strings.get("ui/common:no"), null))
    engine.pushLayer(new MenuLayer(engine, menu))
  }

  private def buy(symbol: String) {
    // The player must afford at least one share to open the buy prompt.
    if (investments.getMoney < investments.getPrice(symbol)) {
      engine.pushLayer(new TextBoxLayer(engine,
        Strings.get("ui/gambling:notEnoughMoney")))
      return
    }

    val maxHoldings = investments.getMaxHoldings(symbol)
    val holdings = investments.getHoldings(symbol)
    if (holdings >= maxHoldings) {
      engine.pushLayer(new TextBoxLayer(engine,
        Strings.get("ui/gambling:tooManyShares")))
      return
    }
    // Allows the smaller of remaining share allowance and affordable shares, capped to Int range:
    // money 100, price 30, limit 10, held 7 gives min(3, 3) = 3.
    val buyMax = min(Int.MaxValue.toLong, min(maxHoldings-holdings,
          investments.getMoney / investments.getPrice(symbol)))
    getEngine.pushLayer(new NumberInputLayer(getEngine,
      Strings.get("ui/gambling:buyHowMany", symbol),
      "${0}", 1, buyMax.toInt, 0, null) {

      override def onRemoved() {
        // A value of 0 or less skips the confirmation.
        if (getValue > 0)
          ifConfirm(Strings.get("ui/gambling:confirmBuy",
            getValue:java.lang.Integer, symbol, getValue.toLong * investments.getPrice(symbol):java.lang.Long)) {
            buy(symbol, getValue)
          }
      }
    })
  }

  /**
   * No limits are checked here; the amount is bounded by the input layer's range.
   */
  private def buy(symbol: String, amount: Int) {
    investments.setMoney(
      investments.getMoney - investments.getPrice(symbol).toLong*amount)
    investments.setHoldings(symbol,
      investments.getHoldings(symbol) + amount)
  }

  private def sell(symbol: String) {
    if (investments.getHoldings(symbol) < 1) {
      engine.pushLayer(new TextBoxLayer(engine,
        Strings.get("ui/gambling:notEnoughShares")))
      return
    }
    // Up to all shares held can be sold.
    val sellMax = investments.getHoldings(symbol)
    getEngine.pushLayer(new NumberInputLayer(getEngine,
      Strings.get("ui/gambling:sellHowMany", symbol),
      "${0}", 1, sellMax, 0, null) {

      override def onRemoved() {
        if (getValue > 0)
          ifConfirm(Strings.get("ui/gambling:confirmSell",
            getValue:java.lang.Integer, symbol, getValue.toLong * investments.getPrice(symbol):java.lang.Long)) {
            sell(symbol, getValue)
          }
      }
    })
  }

  private def sell(symbol: String, amount: Int) {
    // Credits the current price per share, computed in Long.
    investments.setMoney(
      investments.getMoney + investments.getPrice(symbol).toLong*amount)
    investments.setHoldings(symbol,
      investments.getHoldings(symbol) - amount)
  }
}
