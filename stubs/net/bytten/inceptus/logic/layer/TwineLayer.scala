/* Stand-in for the engine's Twine story player: it reads the story file and shows the start
 * passage (one line, `[twine] title: passage`), then closes as the story ends there. */
package net.bytten.inceptus.logic.layer

import net.bytten.inceptus.GameEngine

class TwineLayer(engine: GameEngine, url: java.net.URL, title: String) extends Layer(engine) {
  override def show(): Unit = {
    val in = url.openStream()
    val doc = try javax.xml.parsers.DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(in) finally in.close()
    val story = doc.getDocumentElement
    val passages = doc.getElementsByTagName("tw-passagedata")
    val start = (0 until passages.getLength).map(passages.item(_).asInstanceOf[org.w3c.dom.Element])
      .find(_.getAttribute("pid") == story.getAttribute("startnode")).get
    engine.print("twine", title + ": " + start.getTextContent.trim)
  }

  override def tick(): Unit = { super.tick(); close() }
}
