/*
 * Shows a dead player's body as an NPC that another player can revive by giving up hearts. If that
 * player is not dead, it removes itself from the map scene when set up or on passive events.
 */
package scripts.npcs

import util.continuations._
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import net.bytten.inceptus.model.mob.PlayerMob
import net.bytten.inceptus.persist.Persist
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON
import assets.{Strings, Assets}

class PlayerCorpse extends NPCScript {
  
  /**
   * Index 0 picks the normal player sheet and portrait, and any other index picks the shadow ones.
   */
  def playerIndex = arg[Int](0)
  
  def initNPC() {
    npc.setDirectional(false)
    sprite.setSheetName(playerIndex match {
      case 0 => "player"
      case _ => "shadowplayer"
    })
    sprite.setSheetRow(7)
    sprite.setFixedFrame(3)
    sprite.setColors(
      getPlayerData.getPlayerColor())

    // A corpse for a living player is dropped at once.
    if (!getPlayerData.isDead(playerIndex))
      // At this point, they stop being an NPC
      getScene(Persist.Kind.MAP).removeMob(npc.id)
  }

  def portraitPath = playerIndex match {
      case 0 => "/dialogue/lenna.json"
      case _ => "/dialogue/shadowlenna.json"
    }
  def portrait = Assets.getInstance.getLoader(classOf[JSONLoader]).get(portraitPath)
  /**
   * The name from the portrait's default entry fills the revive question.
   */
  def name: String = portrait.get("default").getString("name")
  
  def behavior() {
    when { ev => ev match {
      case NPCEvent.Passive() => {
        if (getPlayerData.isDead(playerIndex)) {
          
        } else {
          getScene(Persist.Kind.MAP).removeMob(npc.id)
        }
      }
      case NPCEvent.Interact() => {
        val donor = getPlayerMob(true)
        // The cost is one more than the bleeding containers, so 2 containers ask for 3 hearts. The
        // donor needs strictly more: with 3 hearts they are refused, and with 4 they pay 3 and
        // keep 1.
        val hearts = getPlayerData.bleedingHeartContainers + 1
        if (confirm(Strings.get("ui/inventory:companion/askRevive",
                                name, hearts))) {
          // check that player has >= hearts + 1
          if (donor.getHearts <= hearts) {
            showText(Strings.get("ui/inventory:companion/notEnoughHearts"))
          } else {
            // the donor gives up the hearts that the revived player gets
            donor.takeDamage(hearts)
            // The revived player's hearts and dead flag are set before the new player mob is made.
            getPlayerData.setHearts(playerIndex, hearts)
            getPlayerData.setDead(playerIndex, false)
            val newMob = new PlayerMob(getScene.makeMobId(), getPlayerData, playerIndex)
            // The new player mob takes the corpse's place, then the corpse is removed.
            newMob.setPosition(npc.getPosition)
            getScene.addMob(newMob)
            getScene(Persist.Kind.MAP).removeMob(npc.id)
          }
        }
      }
    }}
  }

}
