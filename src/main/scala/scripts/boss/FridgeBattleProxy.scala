package scripts.boss

import net.bytten.inceptus.scripting.NPCScript
import net.bytten.inceptus.scripting.ScriptHook

class FridgeBattleProxy extends NPCScript {
  def initNPC() {
  }
  
  def behavior()
  = initially {
    // Waits frame by frame until the player is frozen, then starts the first battle script.
    while (!getScene.isPlayerFrozen) nextFrame
    
    new ScriptHook(getScene,classOf[FridgeBattlePart1]).
      startScript(getWorld,getScene,getActivator)
    // Removes this proxy only after that script has started.
    getScene.removeMob(npc.id)
  }
}
