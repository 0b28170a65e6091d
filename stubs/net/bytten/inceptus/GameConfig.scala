/* Stand-in for the engine's game settings (the mode a game was started in). The runner takes
 * them from system properties config.boardId, config.extraDamage, config.extraPuns. */
package net.bytten.inceptus

class GameConfig {
  var boardId: String = System.getProperty("config.boardId")
  var extraDamage: Boolean = java.lang.Boolean.getBoolean("config.extraDamage")
  var extraPuns: Boolean = java.lang.Boolean.getBoolean("config.extraPuns")

  def getBoardId: String = boardId
  def isExtraDamage: Boolean = extraDamage
  def isExtraPuns: Boolean = extraPuns
}
