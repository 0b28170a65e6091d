/*
 * Plays a scripted cutscene as one straight-line sequence: it finds two NPCs by name, loads three
 * dialogue files, then interleaves spoken lines, sprite-sheet row changes and sleeps in a fixed
 * order. Each step waits for the previous one, so pacing comes from the sleeps and blocking fades.
 * Midway a fade hides a repositioning, then a spawned PizzaGuy walks in, is spoken to, and leaves
 * through leapOff.
 */
package scripts.story

import scripts.story.misc._
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.gameutil.Direction
import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.view.ITweakable.AnimKind
import net.bytten.inceptus.model.mob.LiftableObject
import scripts.npcs.PizzaGuy

class Memory2 extends MemoryScript(2) {

  def runMemory() = {
    // Option.get throws if no mob has that name, and the cast throws if it isn't an NPCMob, so
    // both NPCs must already be present.
    val aalenna = findMob("aalenna").get.asInstanceOf[NPCMob]
    val aalennaS = aalenna.getSpriter
    val tentaluchus = findMob("tentaluchus").get.asInstanceOf[NPCMob]
    val tentaluchusS = tentaluchus.getSpriter

    // Setup dialogue
    val aalennaD = dialogue("/dialogue/archangellenna.json", "cloaked")
    val tentaluchusD = dialogue("/dialogue/boss-tentaluchus.json")
    val pizzaD = dialogue("/dialogue/pizzaguy.json")

    aalennaD.sayRef("story/memory2:aalenna_youDidWell")

    aalennaD.sayRef("story/memory2:aalenna_letsOrderPizza")

    tentaluchusD.sayRef("story/memory2:tentaluchus_pizzaYeah")
    tentaluchusD.sayRef("story/memory2:tentaluchus_pizzaSong")

    // Row 8 plays once forwards; the callback then switches to looping row 9 while the script
    // moves on.
    aalennaS.setSheetRow(8)
    aalennaS.setAnimationKind(AnimKind.FORWARDS)
    onAnimationFinish(aalennaS) {
      aalennaS.setSheetRow(9)
      aalennaS.setAnimationKind(AnimKind.LOOP)
    }
    sleep(1500)

    aalennaD.sayRef("story/memory2:aalenna_youShouldHide")

    sleep(500)

    tentaluchusS.setSheetRow(15)
    tentaluchusS.setAnimationKind(AnimKind.FORWARDS)
    sleep(2000)
    // The move waits for the two-second row-15 animation to play out and for the fade, which
    // covers the scene change.
    fadeOutBlocking(1000)
    tentaluchus.setPosition(new Vec2D(6,4.5))

    aalennaS.setSheetRow(1)
    fadeInBlocking(1000)
    sleep(2000)

    val pizza = startNPC(classOf[PizzaGuy])
    pizza.setPosition(new Vec2D(15.5,12))
    pizza.setHolding(LiftableObject.PIZZABOX)
    pizza.getSpriter.setSheetRow(1)
    pizza.setDirectionFacing(Direction.N)
    moveMob(pizza, Direction.N, 4)
    pizza.setDirectionFacing(Direction.W)
    moveMob(pizza, Direction.W, 5)
    // Speed is scaled from the current getSpeed rather than reset, so the later times-eight step
    // compounds with this quarter: if getSpeed reads back the base speed, 1 becomes 0.25 here and
    // 2 there.
    pizza.setBaseSpeed(pizza.getSpeed * 0.25)
    pizza.setDirectionFacing(Direction.N)
    moveMob(pizza, Direction.N, 2)

    tentaluchusS.setSheetRow(1)
    tentaluchusS.setAnimationKind(AnimKind.FORWARDS)
    onAnimationFinish(tentaluchusS) {
      tentaluchusS.setSheetRow(0)
      tentaluchusS.setAnimationKind(AnimKind.LOOP)
    }
    tentaluchusD.sayRef("story/memory2:tentaluchus_givePizza")

    pizzaD.emoteSayRef("fearful", "story/memory2:pizza_argh")

    // The pizza guy speeds up before leapOff, so he leaves faster than he came in.
    pizza.setBaseSpeed(pizza.getSpeed * 8)
    leapOff(pizza)

    sleep(1000)

    tentaluchusD.sayRef("story/memory2:tentaluchus_pizza")

    aalennaD.sayRef("story/memory2:aalenna_noPizza")

    aalennaD.sayRef("story/memory2:aalenna_dontFret")

    aalennaD.sayRef("story/memory2:aalenna_allThePizza")

    aalennaD.sayRef("story/memory2:aalenna_laughter")
  }

}
