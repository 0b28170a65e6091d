/*
 * Builds a talking NPC from its script arguments. Arguments beginning with "$" become properties
 * that configure facing, sprite and animation in initNPC. All other arguments are dialogue lines
 * or "!" commands, which are run on each player interaction. A "!walkOff permanent" quest flag set
 * during dialogue is checked again in initNPC, so the NPC is removed once it has walked off for
 * good.
 */
package scripts.npcs

import java.{lang, util}

import net.bytten.gameutil.Direction
import net.bytten.inceptus.scripting.{NPCEvent, NPCScript}
import net.bytten.inceptus.view.{ITweakable, Pindxed}

import scala.collection.Seq

class TalkingNPC extends NPCScript {

  /**
   * Splits at the first "=" only, so "$tags=a=b" gives ("$tags", "a=b"). With no "=" the value is
   * null.
   */
  def splitProp(prop: String) = {
    val eqPos = prop indexOf "="
    if (eqPos == -1) (prop, null) else {
      val parts = prop.split("=", 2)
      (parts(0), parts(1))
    }
  }

  /**
   * Keys keep their "$" prefix, which is why initNPC looks up "$direction" and not "direction". If
   * a key repeats, the later argument wins.
   */
  def parseProps(props: Seq[String]) = {
    Map() ++ (props map { prop =>
      val (key, value) = splitProp(prop)
      key -> value
    })
  }

  // Arguments starting with "$" are properties; the rest are dialogue lines
  lazy val props = parseProps(args.filter{ _.toString startsWith "$" }.map{ _.toString })
  lazy val lines: Seq[String] = args.filter{ ! _.toString.startsWith("$") }.map{ _.toString }

  @Override
  def initNPC() {
    npc.setDirectional(true)
    npc.setDirectionFacing(Direction.valueOf(props.getOrElse("$direction", "S")))
    if (props contains "$directional")
      // A bare "$directional" argument has a null value, which parseBoolean reads as false.
      npc.setDirectional(lang.Boolean.parseBoolean(props("$directional")))
    if (props contains "$sheetName")
      sprite.setSheetName(props("$sheetName"))
    if (props contains "$sheetRow")
      sprite.setSheetRow(Integer.parseInt(props("$sheetRow")))
    if (props contains "$colors")
      sprite.setColors(Pindxed.fromString(props("$colors")))
    if (props contains "$renderOrder")
      npc.setRenderOrder(Integer.parseInt(props("$renderOrder")))
    if (props contains "$tags")
      npc.setTags(util.Arrays.asList(props("$tags").split(","):_*))
    if (props contains "$animateRegardless")
      npc.setAnimateRegardless(lang.Boolean.parseBoolean(props("$animateRegardless")))
    if (props contains "$animationSlowness")
      sprite.setAnimationSlowness(Integer.parseInt(props("$animationSlowness")))
    if (props contains "$animationKind")
      sprite.setAnimationKind(ITweakable.AnimKind.valueOf(props("$animationKind")))

    // An NPC that already walked off permanently is removed from the scene
    for (line <- args.map{ _.toString }) {
      if (line startsWith "!walkOff permanent ") {
        val flag = line substring "!walkOff permanent ".length
        if (questFlag(flag)) {
          getScene.removeMob(npc.id)
          return
        }
      }
    }
  }

  @Override
  def behavior() { when {
    case _: NPCEvent.Interact => {
      val d = if (props contains "$dialogue")
          dialogue(props("$dialogue"))
        else dialogue()
      turnToFace(getPlayerMob(true).getPosition)
      cpsIterable(0 until lines.length).cforeach { i =>
        val line = lines(i)

        if (line startsWith "!confirm ") {
          val msg = line substring "!confirm ".length
          confirm(msg)
        } else if (line startsWith "!walkOff") {
          walkOff()
          // Only the "permanent " form records a flag, and initNPC checks that flag the next time
          // to remove the NPC.
          if (line startsWith "!walkOff permanent ") {
            val flag = line substring "!walkOff permanent ".length
            setQuestFlag(flag, true)
          }
        } else if (line startsWith "!setFlag ") {
          // "!setFlag door true" sets flag "door" to true. A value other than true or false (in
          // any case) throws, as does a missing value.
          val parts = (line substring "!setFlag ".length).split(" ")
          val flagName = parts(0)
          val flagValue = parts(1).toBoolean
          setQuestFlag(flagName, flagValue)
        } else if (line startsWith "%") {
          d.sayRef(line substring 1)
        } else d.say(line)
      }
    }
  }}
}
