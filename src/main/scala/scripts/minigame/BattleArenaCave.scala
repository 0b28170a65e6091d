/*
 * Runs the arena fight only while the beta-test quest is in progress, then after one further frame
 * spawns the reward NPC if a round was won and the player is not in state 4.
 */
package scripts.minigame

import net.bytten.gameutil.Vec2D
import net.bytten.inceptus.model.mob.NPCMob
import net.bytten.inceptus.scripting.ScriptHook
import scala.util.continuations._

class BattleArenaCave extends BattleArenaScript {

	// Set once the player has completed a round
	var won = false

	def arenaQuest = getQuest("beta-test")

	override def run() = {
		val player = getPlayerMob()
		// state 4 counts as the player having died
		def playerDied = player.getState == 4
		if (!arenaQuest.isInProgress) cpsPass
		else {
			super.run() then
			nextFrame() then
			(if (won && !playerDied)
					winGame()
			 else cpsPass)
		}
	}

	override def effectContinues(roundsCompleted: Int) = {
		// One completed round sets won and returns false, ending the effect; run reads won after
		// super.run finishes.
		if (roundsCompleted >= 1) {
			won = true
			false
		} else true
	}

	def winGame(): Unit @suspendable = {
		val npc = new NPCMob(getScene().makeMobId())
		npc.setScript(new ScriptHook(npc, classOf[BattleArenaWinNPC]))
		npc.setPosition(new Vec2D(getScene().getWidth()/2,
				getScene().getHeight()))
		getScene().addMob(npc)
		npc.getScript.startScript(getWorld(), getScene(), null)
	}
}
