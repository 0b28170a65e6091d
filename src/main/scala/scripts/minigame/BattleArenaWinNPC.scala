/*
 * Scripts the reward NPC: with the player frozen it walks up, speaks, hands over a trophy and a
 * hallucination potion, completes the quest and fades out; after the frozen block it removes
 * itself and fades back in.
 */
package scripts.minigame

import net.bytten.inceptus.item.{TunicsAndPotions, ItemRegistry}
import net.bytten.inceptus.logic.mob.effect.HallucinationEffect

class BattleArenaWinNPC extends BattleArenaNPC {

	override def behavior() {
		initially {
			withPlayerFrozen {
				sleep(500) then
				walkToWithin(getPlayerMob.getPosition, 2.0) then {
					turnToFace(getPlayerMob().getPosition)
					turnPlayerToFace(npc.getPosition)
					stopPlayerAnimation()
					sleep(500) then {
						val d = dialogue
						import d._
						sayRef("encounters/battlearena:questComplete1") then
						givePlayer(ItemRegistry.generate("TROPHY")) then
						sayRef("encounters/battlearena:questComplete2") then {
							val halluc = TunicsAndPotions.findPotion(HallucinationEffect,
								getPlayerData)
							givePlayer(halluc.asTunicItem) then {
								getQuest("beta-test").complete
								(if (isStage1) {
									sayRef("encounters/battlearena:tressaNumber") then
									giveContact("tressa", tressaPhonePortrait, true)
								} else cpsPass) then
								fadeOutBlocking(1000)
							}
						}
					}
				}
			} then {
				getScene().removeMob(npc.id)
				fadeInBlocking(500)
			}
		}
	}
}
