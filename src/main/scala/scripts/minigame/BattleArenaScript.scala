/*
 * Drops monsters into the current scene as an arena fight. With a time-limited effect argument, it
 * drops 40 potion monsters, one per frame, from a generator seeded by the scene id; otherwise, on
 * scenes with more than 100 floor tiles, it runs up to two rounds of monster batches. Each batch
 * must be cleared before the next begins, and each round that ends with play still possible drops
 * loot. Both monster lists come from a JSON asset, and dropMob creates, places and registers each
 * mob.
 */
package scripts.minigame

import java.util.Random
import net.bytten.gameutil.RandUtil
import net.bytten.gameutil.Vec2D
import net.bytten.gameutil.Vec2I
import net.bytten.inceptus.generator.dungeon.DungeonMonster
import net.bytten.inceptus.logic.mob.effect.BuffCombos
import net.bytten.inceptus.logic.mob.effect.Combo
import net.bytten.inceptus.logic.mob.effect.EffectDefinition
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.mob.Mob
import net.bytten.inceptus.model.mob.PickupMob
import net.bytten.inceptus.model.mob.effect.ActiveEffect
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.scripting.AdvancedScript
import scala.collection.JavaConversions._
import scripts.misc.LootSystem
import platform.PlatformAPI
import scala.util.continuations._
import assets.Assets
import net.bytten.assets.JSONLoader
import net.bytten.json.JSON

class BattleArenaScript extends AdvancedScript[GameObject] with LootSystem {

	/**
	 * Null when the script has no arguments; run and effectContinues treat null as having no
	 * effect.
	 */
	def effect = if(args.length > 0) arg[ActiveEffect](0) else null
	
	def run(): Unit @suspendable = {
		if(effect != null && effect.isTimeLimited)
			allAtOnce()
		else {
			slowly()
		}
	}
	
	def dropMob(rand: Random, dm: DungeonMonster): Mob = {
		val mob = dm.create(getScene, false)
		// Picks a cell from 0 to size-3, and the added 1.5 centres the mob one cell inside the
		// border; width 10 gives x from 1.5 to 8.5.
		mob.setPosition(new Vec2D(
				rand.nextInt(getScene.getWidth-2)+1.5,
				rand.nextInt(getScene.getHeight-2)+1.5))
		mob.setZ(getScene.getHeight)
		mob.setDontCountForLocks(true)
		getScene.addMob(mob)
		getWorld.playSound("falling", getScene.id)
		mob
	}
	
	def config(): JSON = Assets.getInstance().getLoader(
			classOf[JSONLoader]).get("/data/battle-arena.json")
	
	def monsterTypes(potion: Boolean) = config.get(
			if(potion) "potionMonsters" else "monsters").asList.map((id: JSON) =>
				DungeonMonster.valueOf(id.asString)).toList

	def allAtOnce(): Unit @suspendable = {
		// Seeding from the scene id repeats the same drop sequence for the same scene; two draws
		// are discarded before the first pick.
		val rand = new Random(getScene.id.hashCode())
		rand.nextInt(); rand.nextInt()
		val monsters = monsterTypes(true)
		cpsIterable(0 until 40).cforeach { x =>
			val dm = RandUtil.uniformChoice(rand, monsters)
			dropMob(rand, dm)
			nextFrame()
		}
	}

	def effectContinues(roundsCompleted: Int) = {
		// True when there is no effect or the player still holds that effect's definition.
		effect == null || getPlayerMob.getEffects.has(effect.defn)
	}
	
	def mobsExist(mobs: List[Mob]) =
		// True while any of the given mobs is still in the scene.
		!mobs.filter(mob => getScene.getMobs.contains(mob)).isEmpty

	def slowly(): Unit @suspendable = {
		val floorTiles = new java.util.ArrayList[Vec2I]()
		for(x <- 0 until getScene.getWidth; y <- 0 until getScene.getHeight)
			if(getScene.getBlockBounded(x,y).isFloor)
				floorTiles.add(new Vec2I(x,y))
		
		if(floorTiles.size > 100)
			spawnWaves(floorTiles)
	}
	
	def spawnWaves(floorTiles: java.util.List[Vec2I]): Unit @suspendable = {
		val rand = new Random()
		
		val monsters = monsterTypes(false)
		var combos = BuffCombos.combos
		var roundsCompleted = 0
		var numToSpawn = 2
		
		def playersDead = {
			var result = true
			for(player <- getScene.getPlayerMobs) {
				if(player.getState != 4)
					result = false
			}
			result
		}
		
		def canContinue = effectContinues(roundsCompleted) && !playersDead
		
		while(canContinue && roundsCompleted < 2) {
			var i = 0
			var dmI = 0
			var createdMobs: List[Mob] = Nil
			// After the first round, only monsters that have a buff combo are spawned
			while(canContinue && dmI < monsters.length &&
					(roundsCompleted == 0 || combos.size > dmI)) {
				val dm = monsters(dmI)
				// Round 0 adds no buffs; later rounds give monster index n the combo at index n,
				// so those rounds stop at the number of combos.
				val combo = if(roundsCompleted == 0) new Combo(null, Array[EffectDefinition]())
					else combos(dmI)
		
				val mob = dropMob(rand, dm)
				// Replaces the random position set by dropMob with a random floor tile.
				mob.setPosition(RandUtil.uniformChoice(rand, floorTiles).toVec2D)
				combo.applyTo(mob)
				createdMobs ::= mob
				
				i += 1
				sleep(500)
				// Batches grow by two: 2 of the first monster, then 4, then 6, and numToSpawn
				// carries over into the second round.
				if(i >= numToSpawn) {
					i = 0
					dmI += 1
					numToSpawn += 2
					while(mobsExist(createdMobs))
						nextFrame()
					createdMobs = Nil
				} else {
					nextFrame()
				}
			}
			
			roundsCompleted += 1
			
			// Loot only follows a round that ended with the effect intact and a player alive; the
			// achievement needs both rounds.
			if(canContinue) {
				if(roundsCompleted >= 2) {
					PlatformAPI.setAchievement("max_arena")
				}
				
				val rewardPool = "battleArena"
				val loot = randomLoot(rand, rewardPool)
				val pickupMob = new PickupMob(getScene.makeMobId(), loot)
				pickupMob.setPosition(getPlayerMob.getPosition)
				pickupMob.setFallFromSky(true)
				
				if(loot.isImportant)
					getPlayerData.setUnlooted(getScene.id)
				getPlayerData.addDroppedLoot(loot.id, getScene.id)
				getScene(Persist.Kind.QUEST).addMob(pickupMob)
			}
		}
	}
}
