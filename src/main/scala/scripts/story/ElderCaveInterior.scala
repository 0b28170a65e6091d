/*
 * Plays a one-time cutscene, guarded by the quest flag "seenElderCorpse": the player is frozen, a
 * chicken NPC is spawned at (16,8), the player walks up, and Lenna's dialogue runs, with extra
 * chicken jumps and lines in pun mode. The chicken quest is then completed, the NPC is replaced by
 * a real pet from createChickenPet, a whistle is given, and an action tutorial layer is pushed.
 */
package scripts.story

import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.logic.layer.menu.ActionTutorialLayer
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.Pet
import net.bytten.inceptus.scripting.AdvancedScript
import scripts.npcs.IntroChickenNoBehavior
import scripts.story.misc.{GlitchTunnels, Story}

import scala.util.continuations.cpsParam

class ElderCaveInterior extends AdvancedScript[GameObject] with Story with GlitchTunnels {
  def elder = findMob("elder")

  // A player who already owns pets finds the chicken waiting in the scene;
  // otherwise it is recruited and starts following right away.
  def createChickenPet(pos: Vec2D) = {
    val pet = new Pet(Pet.Kind.CHICKEN)
    if (!getPlayerData().getPets().isEmpty) {
      val petMob = pet.createMob(getScene())
      pet.setParent(petMob)
      petMob.setPosition(pos)
      // The mob goes into the scene returned for Persist.Kind.QUEST, not the plain getScene() used
      // to create it.
      getScene(Persist.Kind.QUEST).addMob(petMob)
    } else {
      pet.setParent(getPlayerData())
      pet.setRecruited(true)
      pet.setActive(true)
      getPlayerData().addPet(pet)
      getLocalPlayer().createPetMobs(getScene(), getPlayerData(), pos)
    }
    pet
  }

  /**
   * Both if branches must carry the continuation type, which is why the empty paths call cpsPass
   * instead of doing nothing.
   */
  override def run(): Unit @cpsParam[Unit, Unit] = {
    if (questFlag("seenElderCorpse")) {
      cpsPass
    } else {
      withPlayerFrozen {
        nextFrame()
        nextFrame()
        nextFrame()
        val chicken = startNPC(classOf[IntroChickenNoBehavior])
        chicken.setPosition(new Vec2D(16, 8))
        chicken.setDirectionFacing(Direction.S)
        sleep(500)
        getPlayerMob() setDirectionFacing Direction.N
        movePlayer(Direction.N, 1.5)
        getPlayerMob() setDirectionFacing Direction.E
        movePlayer(Direction.E, 5)
        sleep(750)
        val d = dialogue("/dialogue/lenna.json")
        d emoteSayRef ("concerned", "story/eldercave:elderCorpse/lenna/0")
        sleep(250)
        d emoteSayRef ("sad", "story/eldercave:elderCorpse/lenna/1")
        sleep(500)
        if (isPunMode) {
          playSound("chicken_call")
          jumpAndWait(chicken)
          playSound("chicken_call")
          jumpAndWait(chicken)
          d emoteSayRef ("angry", "story/eldercave:elderCorpse/lenna/2")
          d emoteSayRef ("laughing", "story/eldercave:elderCorpse/lenna/3")
        } else {
          cpsPass
        }
        getQuest("chicken").complete()
        chicken.setDirectionFacing(Direction.W)
        moveMob(chicken, Direction.W, 1.0)
        // The position is read after the westward move, so the pet appears where the NPC stopped,
        // and the NPC is removed only once the pet exists.
        val pet = createChickenPet(chicken.getPosition())
        getScene().removeMob(chicken.id)
        playSound("chicken_call")
        // The flag is set before the closing lines, so any later run of this script skips straight
        // to cpsPass.
        setQuestFlag("seenElderCorpse", true)
        dialogue() sayRef ("descriptions/pets:chickenStartedFollowing", pet.getName())
        dialogue() sayRef ("descriptions/pets:foundWhistle", pet.getName())
        givePlayer(ItemRegistry.generate("WHISTLE"))
        getEngine().pushLayer(new ActionTutorialLayer(getEngine()))
      }
    }
  }
}
