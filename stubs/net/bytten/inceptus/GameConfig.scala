/* Stand-in for the engine's launch settings: a story-mode game (no board id, no extra puns). */
package net.bytten.inceptus

class GameConfig {
  def getBoardId: String = null
  def isExtraPuns: Boolean = false
}
