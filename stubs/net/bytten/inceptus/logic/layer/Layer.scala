/* Stand-in for the engine's layer stack entries: while a layer is on top, the scene and its
 * scripts do not tick. A layer prints itself when it first comes to the top; the runner answers it. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.util.Key

abstract class Layer(val engine: GameEngine) {
  private var shown = false

  def show(): Unit = engine.print("layer",
    (if (getClass.isAnonymousClass) getClass.getSuperclass else getClass).getSimpleName)

  /** Called once a frame while this layer is on top. */
  def tick(): Unit = if (!shown) { shown = true; show() }

  def close(): Unit = engine.popLayer(this)
  /** Called by the engine once the layer is off the stack. */
  def onRemoved(): Unit = {}
  /** A key the player pressed while this layer is on top (the runner's `key`); true if handled. */
  def onKeyDown(k: Key): Boolean = false

  def choose(n: Int): Unit = engine.print("error", "no menu on top")
  def answer(yes: Boolean): Unit = engine.print("error", "no question on top")
  def input(text: String): Unit = engine.print("error", "no input on top")
}

/** Text boxes: each frame on top shows the next line as the player reads on; closes when read. */
class TextBoxLayer(engine: GameEngine, val speaker: String, lines: Seq[String]) extends Layer(engine) {
  def this(engine: GameEngine, text: String) = this(engine, "text", Seq(text))
  val queue = scala.collection.mutable.Queue(lines: _*)

  override def tick(): Unit = {
    if (queue.nonEmpty) engine.print(speaker, queue.dequeue())
    if (queue.isEmpty) close()
  }
}

object TextBoxLayer {
  /** Adds to the text box on top when it has the same speaker, so lines keep their order. */
  def show(engine: GameEngine, speaker: String, lines: String*): Unit = engine.topLayer match {
    case t: TextBoxLayer if t.speaker == speaker => t.queue ++= lines
    case _ => engine.pushLayer(new TextBoxLayer(engine, speaker, lines))
  }
}


/** A text input: `[input] prompt`; the typed text is read after it closes. */
class TextInputLayer(engine: GameEngine, val prompt: String) extends Layer(engine) {
  var result = ""
  override def show(): Unit = engine.print("input", prompt)
  override def input(text: String): Unit = { result = text; close() }
}

/** The journal opened at a quest: `[journal] quest`, read (closed) on the next frame. */
class JournalQuestLayer(engine: GameEngine, journal: net.bytten.inceptus.player.Journal, questId: String)
    extends Layer(engine) {
  override def show(): Unit = engine.print("journal", questId)
  override def tick(): Unit = { super.tick(); close() }
}
