/*
 * Answers a call by picking one of four outcomes: an operator saying not connected, an operator
 * saying not in service, noAnswer(), or a randomly generated conversation. One Random, seeded from
 * the dialed number and the player's potion seed, drives both the choice and all generated
 * content. As a result, the same number and seed make the same picks. A conversation expands a
 * phrasal template from ROOT and speaks it line by line under a portrait set whose names and
 * colours are also random.
 */
package scripts.phone

import java.util.{ArrayList,Collections,Random}

import assets.Assets
import scala.collection.JavaConversions._
import scala.util.continuations.cpsParam

import net.bytten.assets.JSONLoader
import net.bytten.gameutil.RandUtil.choice
import net.bytten.gameutil.RandUtil.uniformChoice
import net.bytten.gameutil.StringUtil
import net.bytten.inceptus.util.Markov
import net.bytten.inceptus.util.PhrasalTemplate
import net.bytten.json.JSON
import net.bytten.json.JSONUtil._

class DefaultContact extends PhoneContactScript {

  val operatorPortrait = "/dialogue/operator.json"

  val alternatives = Array[Random => Boolean @cpsParam[Unit,Unit]] (
    r => { dialogue(operatorPortrait).sayRef("telephone/defaults:notConnected"); true },
    r => { dialogue(operatorPortrait).sayRef("telephone/defaults:notInService"); true },
    r => noAnswer(),
    r => { randomConversation(r); true }
  )

  override def call() = {
    val r = new Random(numberUsed ^ getPlayerData.getTunicPotionSeed)
    // The first draw is discarded, so the pick uses the next value.
    r.nextLong()
    uniformChoice(r, alternatives:_*)(r)
  }

  private def randomTitle(r: Random): String = {
    choice(r, Assets.getInstance.getLoader(classOf[JSONLoader])
        .get("/data/honorifics.json").as(cSelection(JSON.cString)))
  }

  private def randomName(r: Random): String = {
    val lastName = r.nextBoolean()
    val markov = new Markov(
        if (lastName) "/data/markov/lastnames.xml"
        else "/data/markov/firstnames.xml")
    markov.setRand(r)
    markov.setMinLength(3)
    markov.setMaxLength(12)
    markov.setCapitalize(true)
    markov.load()
    val name = markov.generate()
    // Only generated last names get an honorific prefix.
    if (lastName) randomTitle(r) + " " + name
    else name
  }

  private def randomNameFormat(r: Random): String = {
    val baseColors = uniformChoice(r,
        Array(4,0,0),
        Array(0,3,0),
        Array(0,2,5))
    val channels = new ArrayList[String](
        baseColors.map(x => (x + r.nextInt(6-x)).toString).toList)
    Collections.shuffle(channels, r)
    "#{color:p"+StringUtil.join("", channels)+"}"
  }

  private def randomPortrait(r: Random): JSON = {
    var json = Assets.getInstance.getLoader(classOf[JSONLoader]).get("/dialogue/misc.json")
    for (key <- json.keySet) {
      json = json.put(key, json.get(key).
         put("name", new JSON(randomName(r))).
         put("nameFormat", new JSON(randomNameFormat(r)))
      )
    }
    json
  }

  private def randomConversation(r: Random): Unit @cpsParam[Unit,Unit] = {
    val template = new PhrasalTemplate("/data/random-telephone-conversations.json", r)
    val text = template.generateKey("ROOT")
    val d = dialogue(randomPortrait(r))
    // cforeach keeps each say inside the continuation the cpsParam result requires.
    cpsIterable(text.split("\n").toSeq).cforeach { line =>
      d.say(line)
    }
  }
}
