/* Stand-in for the engine's dialogue portraits: a portrait file /dialogue/<name>.json with
 * default.name; lines are spoken one box at a time and the script resumes when each is read. */
package net.bytten.inceptus.logic.layer

import scala.util.continuations._
import assets.Strings
import net.bytten.inceptus.logic.layer.menu.{Menu, MenuItem, MenuLayer}
import net.bytten.inceptus.scripting.AdvancedScript
import org.json.{JSONObject, JSONTokener}

class Dialogue(script: AdvancedScript[_], portraitPath: String, given: JSONObject = null) {
  /** A portrait made up by the script rather than read from a file. */
  def this(script: AdvancedScript[_], portrait: net.bytten.json.JSON) =
    this(script, null, new JSONObject(portrait.toString))

  val (path, defaultEmote) = String.valueOf(portraitPath).split(":/", 2) match {
    case Array(p, e) => (p, e)
    case Array(p) => (p, "default")
  }
  /** A portrait file, or none for an NPC without one. */
  val json: JSONObject = if (given != null) given else if (portraitPath == null) new JSONObject("{default:{name:npc}}") else {
    val in = getClass.getResourceAsStream(path)
    if (in == null) throw new IllegalArgumentException("no such portrait: " + path)
    try new JSONObject(new JSONTokener(in)) finally in.close()
  }
  val id = if (given != null) getName else if (portraitPath == null) "npc" else path.substring(path.lastIndexOf('/') + 1).stripSuffix(".json")

  def getName: String = json.getJSONObject("default").getString("name")

  def emoteSay(emote: String, text: String): Unit @cpsParam[Unit, Unit] = {
    script.waitUntilTop()
    TextBoxLayer.show(script.getEngine, "say " + id + ":" + emote, text)
    script.waitUntilTop()
  }

  def say(text: String): Unit @cpsParam[Unit, Unit] = emoteSay(defaultEmote, text)

  def emoteSayRef(emote: String, key: String): Unit @cpsParam[Unit, Unit] =
    script.cpsIterable(Strings.getSequence(key)).cforeach(line => emoteSay(emote, line))

  def sayRef(key: String): Unit @cpsParam[Unit, Unit] = emoteSayRef(defaultEmote, key)

  /** A key with its arguments: one line. */
  def emoteSayRef(emote: String, key: String, args: Any*): Unit @cpsParam[Unit, Unit] =
    emoteSay(emote, Strings.get(key, args: _*))

  /** A key with arguments: one line. */
  def sayRef(key: String, args: Any*): Unit @cpsParam[Unit, Unit] = say(Strings.get(key, args: _*))

}
