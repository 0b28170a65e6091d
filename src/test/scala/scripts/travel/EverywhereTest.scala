/*
 * Tests Everywhere, the script the runner attaches to every scene, through its effects on a Play
 * with no script of its own. Tokens queue the prince's call, a lost book gives the key item and
 * brings Lance back, and remote hooks are fetched from a local HTTP server. The hooks test reaches
 * into the Everywhere singleton by reflection to point hookUrl at that server and reset its cached
 * hooks, fetch time and updating flag. It resets them again in finally because every test in the
 * run shares that state.
 */
package scripts.travel

import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import scripts.Play

/** Everywhere, which the runner puts on every scene. */
class EverywhereTest {
  val tokens = Seq("BINOCULARS", "I_CHING", "IOU", "TROPHY", "PATENT", "ERROR_LOG", "LIBRARIAN", "CRIME_FILE")

  @Test def eightTokensBringThePrincesCallAMinuteLater(): Unit = {
    val p = new Play(null, null)
    // All eight tokens plus two ticks queue the call.
    assertTrue(p(tokens.map("give " + _) :+ "tick 2": _*).contains("[flag] token8CallQueued=true"))
    assertFalse(p("wait 60000").contains("[contact] prince"))
    // The call has not come after the first 60000 but arrives within 2500 more.
    val call = p("wait 2500", "tick 30")
    // var lines are skipped, so the ringtone must be the first remaining line.
    assertEquals("[sound] ringtone", call.filterNot(_.startsWith("[var]")).head)
    assertTrue(call.contains("[contact] prince"))
  }

  @Test def lostBooksGiveTheKeyItemAndLanceComesBack(): Unit = {
    val p = new Play(null, null)
    p("give LIBRARY_BOOK1", "flag lanceFollowing true", "tick 3")
    assertTrue(p.player.getInventory.contains("LIBRARY_BOOK_KEY_ITEM"))
    assertNotNull(p.runner.findMob("lance"))
  }

  /** The hooks setting points at a file served here; the hook for this world plays once. */
  @Test def remoteHookPlaysOnce(): Unit = {
    // Port 0 lets the system pick a free port, which is read back from getAddress when the URL is
    // built.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // The dialogue array mixes three forms. ["default","Hi"] gives a default Hi.
    // ["happy",["A","B"]] gives happy A, then happy B. The bare "C" comes out in the default mood.
    val body = """{"World": {"flag": "hookSeen", "character": "/dialogue/lance.json", "item": "PIZZA",
      "dialogue": [["default", "Hi"], ["happy", ["A", "B"]], "C"]}}""".getBytes("UTF-8")
    server.createContext("/hooks.json", x => { x.sendResponseHeaders(200, body.length); x.getResponseBody.write(body); x.close() })
    server.start()
    val module = Class.forName("scripts.Everywhere$")
    def set(field: String, v: Any): Unit = { val f = module.getDeclaredField(field); f.setAccessible(true)
      f.set(module.getField("MODULE$").get(null), v) }
    try {
      set("hookUrl", "http://127.0.0.1:" + server.getAddress.getPort + "/hooks.json")
      // These resets let the fetch polled below start from the new URL.
      set("scripts$Everywhere$$hooksTime", 0L); set("scripts$Everywhere$$updating", false)
      // The hooks are fetched before the game starts, so the start scene's Everywhere finds them.
      def hooks = module.getDeclaredMethod("getHooks").invoke(module.getField("MODULE$").get(null)).toString
      val deadline = System.currentTimeMillis + 5000
      // Polls getHooks every 20 ms, for up to five seconds, until it returns something other than
      // an empty object.
      while (hooks == "{}" && System.currentTimeMillis < deadline) Thread.sleep(20)
      val p = new Play(null, null)
      val out = p("tick 30")
      assertEquals(Seq("[say lance:default] Hi", "[say lance:happy] A", "[say lance:happy] B", "[say lance:default] C", "[give] PIZZA"),
        out.filter(l => l.startsWith("[say lance") || l.startsWith("[give]")))
      assertTrue(out.contains("[flag] hookSeen=true"))
      // A teleport to another scene does not replay the hook.
      assertFalse(p("run scripts.ForceTeleportScript scene:b", "tick 30").exists(_.startsWith("[say lance")))
    } finally { // the hooks are global: the other tests get none again
      server.stop(0)
      // hookUrl goes back to the everywhere.hookUrl property, and hooks goes back to an empty JSON
      // object.
      set("hookUrl", System.getProperty("everywhere.hookUrl"))
      set("scripts$Everywhere$$hooks", net.bytten.json.JSON.`object`())
      set("scripts$Everywhere$$hooksTime", 0L); set("scripts$Everywhere$$updating", false)
    }
  }
}
