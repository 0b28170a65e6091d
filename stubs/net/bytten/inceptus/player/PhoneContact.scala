/* Stand-in for the engine's phone contacts: the registry of numbers (filled from
 * /data/phonecontacts.json, so an unknown id is an error), each with the script a call to it runs,
 * and the contacts in the player's phone. */
package net.bytten.inceptus.player

import scala.collection.JavaConverters._
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON
import net.bytten.inceptus.model.Scene
import net.bytten.inceptus.scripting.ScriptHook

/** A number in the registry and the script class that answers it. */
class PhoneContactConfig(val id: String, val number: Int, scriptClass: String) {
  def numberFullString(): String = String.valueOf(number)
  /** A hook for the answering script, attached to the scene the call is made from. */
  def script(scene: Scene): ScriptHook = new ScriptHook(scene, Class.forName(scriptClass), Array[AnyRef]())
}

class PhoneContactRegistry {
  private def json = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/data/phonecontacts.json")
  private def config(id: String) = {
    val c = json.get(id)
    new PhoneContactConfig(id, c.getInt("number", -1), c.getString("script"))
  }

  def get(id: String): PhoneContactConfig = {
    if (!json.has(id)) throw new IllegalArgumentException("no such phone contact: " + id)
    config(id)
  }

  /** The contact with that number, or null. */
  def opt(number: Int): PhoneContactConfig =
    json.keySet.asScala.find(id => json.get(id).getInt("number", -1) == number).map(config).orNull
}

/** A contact in the player's phone: its registry id and the portrait shown for it. */
class PhoneContact(val id: String, portrait: String) {
  def getName: String = id
  def getPortrait: String = portrait
  def getConfig: PhoneContactConfig = Assets.getInstance.getRegistry(classOf[PhoneContactRegistry]).get(id)
}

object PhoneContact {
  def fromJSON(json: JSON): PhoneContact = new PhoneContact(json.getString("id"), json.getString("portrait"))
}
