/*
 * Gives the player an intro conversation when they interact with this NPC. Setup recolors the
 * sprite and, until the quest flag is set, floats a press-c icon; an interaction freezes the
 * player, drops the icon, plays the short or long dialogue chain picked by spokenTo, then sets
 * that flag.
 */
package scripts.npcs

import net.bytten.gameutil.CollectionUtil
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import net.bytten.inceptus.view.{Pindxed, SpriteTweaks, Spriter}

class DemoIntroNPC extends NPCScript {

  /**
   * Not persisted: only the long chain flips it, so after one full intro this instance repeats the
   * short lines, while the quest flag is kept separately.
   */
  var spokenTo = false

  override def initNPC() = {
    sprite.setColors(new Pindxed)
    sprite.setTweak(SpriteTweaks.recolorize(sprite.getColors)
      .add(SpriteTweaks.transparent()))
    if (!questFlag("spokeToDemoIntroNPC")) {
      val icon = new Spriter(npc)
      npc.setFloatingIcon(icon)
      icon.setSheetName("press-c")
      icon.setAnimationSlowness(4)
    }
  }

  override def behavior() = {
    when {
      case _: NPCEvent.Interact =>
        val d = dialogue
        withPlayerFrozen {
          getPlayerMob.getActions.clear()
          turnToFace(getPlayerMob.getPosition)
          npc.setFloatingIcon(null)

          if (spokenTo) d say "Wondering why you are talking to a ghostly reflection of yourself?" flatMap {_=>
            d say "Well, things didn't work out so well in my world seed..."
          } else d say "Hey ${player.name}!" flatMap { _=>
            d say "Your students were murdered by an Archangel - a monstrous beast!" flatMap { _=>
              d say "Somewhere in this procedurally generated world, that Archangel is working to retrieve eight ancient Artifacts..." flatMap {_=>
                // The pet line plays only when the player owns at least one pet; otherwise
                // cpsPass() lets the chain go straight on to flipping spokenTo.
                d say "Kill the monster and avenge your students!" flatMap {_=>
                (if (getPlayerData.getPets.size != 0) d say
                    "Your pet "+CollectionUtil.getOne(getPlayerData.getPets).getName+" should come in handy!"
                else cpsPass()) map {_ => spokenTo = !spokenTo}
                }
              }
            }
          }
        } map {_ => setQuestFlag("spokeToDemoIntroNPC", true)}
    }
  }
}
