package scripts

import java.io.{ByteArrayOutputStream, PrintStream}
import host.Runner
import net.bytten.inceptus.GameEngine
import org.junit.Assert.assertTrue

/** Drives the stand-in engine through the runner, as `./play` does, and returns what it printed. */
class Play(script: String, on: String, args: String*) {
  val buf = new ByteArrayOutputStream
  val engine = new GameEngine
  engine.out = new PrintStream(buf, true)
  val runner = new Runner(engine)
  runner.start()
  if (script != null) runner.attach(script, on, args.map(runner.parseArg).toArray)

  /** Runs the commands and returns what they printed. */
  def apply(commands: String*): Seq[String] = {
    val before = lines.size
    commands.foreach(runner.command)
    assertTrue("errors: " + engine.errors, engine.errors.isEmpty)
    lines.drop(before)
  }
  def lines: Seq[String] = buf.toString.split("\n").toSeq.filter(_.nonEmpty)
  def player = engine.getPlayerData
}

object Play {
  /** Repeats the commands until a printed line satisfies done; returns everything printed. */
  def until(p: Play, commands: String*)(done: String => Boolean): Seq[String] = after(p, Nil, commands: _*)(done)

  /** As until, counting what was printed before (before) too. */
  def after(p: Play, before: Seq[String], commands: String*)(done: String => Boolean): Seq[String] = {
    var out = before
    var n = 0
    while (!out.exists(done) && n < 20000) { out ++= p(commands: _*); n += 1 }
    assertTrue("not reached: " + out.takeRight(20).mkString("\n"), out.exists(done))
    out
  }
}
