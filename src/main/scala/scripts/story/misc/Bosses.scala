/*
 * Maps a level's boss, as returned by getBoss, to a short lowercase id, and that id to a gender
 * code, for story scripts mixed into an AdvancedScript.
 */
package scripts.story.misc

import net.bytten.inceptus.scripting.AdvancedScript

trait Bosses extends Story {
  this: AdvancedScript[_] =>

  /**
   * Only exact fully qualified names match; any other value yields "???".
   */
  def getBossId(level: Int) = getBoss(level) match {
    case "scripts.boss.Azraflail" => "azraflail"
    case "scripts.boss.Crabaddon" => "crabaddon"
    case "scripts.boss.Headraniel" => "headraniel"
    case "scripts.boss.Sandolphin" => "sandolphin"
    case "scripts.boss.Tentaluchus" => "tentaluchus"
    case "scripts.boss.Hatasiah" => "hatasiah"
    case "scripts.boss.Santaquiel" => "santaquiel"
    case "scripts.boss.Catsiel" => "catsiel"
    case "scripts.boss.Chairman" => "chairman"
    case "scripts.boss.Delvin" => "delvin"
    case _ => "???"
  }

  /**
   * Built on getBossId, so an unknown boss gets "???" there and falls through to "nb" here.
   */
  def getBossGender(level: Int) = getBossId(level) match {
    case "azraflail" => "f"
    case "crabaddon" => "m"
    case "headraniel" => "m"
    case "sandolphin" => "f"
    case "tentaluchus" => "m"
    case "hatasiah" => "f"
    case "santaquiel" => "m"
    case "catsiel" => "f"
    case "chairman" => "m"
    case "delvin" => "m"
    case _ => "nb"
  }
}
