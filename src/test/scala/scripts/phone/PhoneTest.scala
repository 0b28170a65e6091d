/*
 * Checks phone calls made on a Play with no script attached. call builds one command list: the
 * setup commands, the dial, thirty ticks, then each answer followed by thirty more ticks, so every
 * dialogue prompt has time to show before the next reply. The contact tests read three things from
 * that output: the ring after the first sound line, the contact's spoken line, and the contact
 * registration line. One test replaces a registry object in the assets map to record which classes
 * were on the stack when a number was looked up.
 */
package scripts.phone

import org.junit.Assert._
import org.junit.Test
import scripts.Play
import net.bytten.inceptus.player.PhoneContactRegistry

class PhoneTest {
  /**
   * Example: with number 1217 and answer "no", the commands are call 1217, tick 30, no, tick 30.
   */
  def call(setup: String*)(number: Int, answers: String*): Seq[String] =
    new Play(null, null)((setup :+ ("call " + number) :+ "tick 30") ++ answers.flatMap(Seq(_, "tick 30")): _*)

  @Test def eachContactAnswersItsNumber(): Unit = {
    // Each tuple holds the setup commands, the number dialled, the answers, the expected line and
    // the expected contact name. Some numbers need a quest or flag set first, and
    // noAnswerGivesNoContact dials those same numbers without it.
    val calls = Seq(
      (Nil, 1201, Nil, "[say jay:default] encounters/devs:jay", "remy"),
      (Nil, 1202, Seq("choose 18"), "[say tom:default] encounters/devs:tom/phone", "tom"),
      (Seq("quest find-librarian start"), 1213, Nil, "[say delvin:elder] story/delvin:questAssistance/firstIsland", "delvin"),
      (Nil, 1214, Nil, "[say maxwell:default] story/maxwell:saveMe", "maxwell"),
      (Seq("quest find-tressa start", "flag calledTressa true"), 1215, Nil, "[say tressa:default] telephone/tressa:stage2", "tressa"),
      (Seq("quest find-tressa start", "flag tressaBankVisit true"), 1216, Nil,
        "[say tressaguarantor:default] telephone/tressa:guarantorCall/person2", "tressaguarantor"),
      (Nil, 1217, Seq("no"), "[say tombs:default] telephone/tombs:intro", "tombs"),
      (Nil, 1218, Nil, "[say prince:default] story/prince:default", "prince"),
      (Seq("quest find-books start"), 1223, Nil, "[say paige:default] story/paige:default", "paige"),
      (Nil, 1999, Nil, "[say emergency:default] telephone/emergency:dialogue", "emergency"))
    for ((setup, number, answers, line, contact) <- calls) {
      val out = call(setup: _*)(number, answers: _*)
      // The line right after the first sound line must be the ring.
      assertEquals("[say misc:default] telephone/telephone:ring", out.dropWhile(!_.startsWith("[sound]"))(1))
      assertTrue(number + ": " + out, out.contains(line))
      assertTrue(out.contains("[contact] " + contact))
    }
    // 1220 reports the line as engaged, and 3 reaches a random greeting from a contact that is not
    // in the table.
    assertTrue(call()(1220).contains("[text] This number is engaged."))
    assertTrue(call()(3).contains("[say Hen:default] telephone/random:greeting/0"))
  }

  @Test def callDialsThroughPhoneUtil(): Unit = { // the runner's `call` is the project's makeCall
    // parts is private, so reflection opens it. The map is keyed by class, which lets one entry be
    // swapped below.
    val field = classOf[assets.Assets].getDeclaredField("parts")
    field.setAccessible(true)
    val parts = field.get(assets.Assets.getInstance).asInstanceOf[collection.mutable.Map[Class[_], Any]]
    var callers = Seq[String]()
    // The replacement records the class names on the stack at each opt lookup, then falls back to
    // the normal lookup.
    parts(classOf[PhoneContactRegistry]) = new PhoneContactRegistry {
      override def opt(n: Int) = { callers = Thread.currentThread.getStackTrace.map(_.getClassName); super.opt(n) }
    }
    // The entry is removed again even if the call throws, so later tests do not use the
    // replacement.
    try call()(1999) finally parts.remove(classOf[PhoneContactRegistry])
    assertTrue(callers.mkString(" "), callers.exists(_.startsWith("scripts.misc.PhoneUtil")))
  }

  @Test def noAnswerGivesNoContact(): Unit = {
    for (number <- Seq(1213, 1215, 1216, 1223)) {
      val out = call()(number)
      assertTrue(out.contains("[text] There was no answer."))
      assertFalse(out.exists(_.startsWith("[contact]")))
    }
  }

  @Test def inTheSameRoomTheyLaughAtTheCall(): Unit = {
    // When the number dialled belongs to the NPC running in the room, a same-room line plays
    // instead of the phone dialogue.
    val artist = new Play("scripts.npcs.ArtistNPC", "npc")("call 1201", "tick 30")
    assertTrue(artist.contains("[say jay:default] encounters/devs:telephoneSameRoom/remy"))
    val paige = new Play("scripts.npcs.LibrarianNPC", "npc")("call 1223", "tick 30")
    assertTrue(paige.contains("[say paige:laughing] story/paige:telephoneSameRoom"))
  }

  @Test def theOperatorDialsTheChosenNumber(): Unit = {
    // 1200 reaches the operator, who lists the directory. Choosing 1 picks emergency.
    val out = call()(1200, "choose 1")
    assertTrue(out.contains("  1. emergency (1999)"))
    // The later checks look only past the confirm line, so the connection must come after the
    // operator's confirmation.
    val rest = out.dropWhile(_ != "[say operator:default] telephone/operator:confirmConnection")
    assertTrue(rest.contains("[contact] operator"))
    assertTrue(rest.contains("[say emergency:default] telephone/emergency:dialogue"))
    assertTrue(call()(1200, "choose 4").contains("[say operator:default] telephone/operator:cancelConnection"))
  }

  @Test def pizzaIsOrderedOnceAndDelivered(): Unit = {
    val p = new Play(null, null)
    // With 30 coins, the order is confirmed with 40 and the status check reports 39.
    val out = p("coins 30", "call 1219", "tick 30", "choose 1", "tick 30")
    assertTrue(out.contains("[say pizza:default] telephone/triominoes:confirmOrder(40)"))
    assertTrue(out.contains("[achievement] order_pizza"))
    val again = p("call 1219", "tick 30")
    assertTrue(again.contains("[say pizza:default] telephone/triominoes:statusUpdate/later(39)"))
    // Everywhere brings it 40 minutes (of world time) after the order.
    assertFalse(p("wait 2300000").contains("[give] PIZZA"))
    val delivery = p("wait 105000")
    // Coins go from 30 to 20 when the pizza arrives.
    assertTrue(delivery.contains("[coins] 20"))
    assertTrue(delivery.contains("[give] PIZZA"))
  }
}
