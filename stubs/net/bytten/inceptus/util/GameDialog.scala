/* Stand-in for the engine's dialogue text helpers, written from the scripts' calls. */
package net.bytten.inceptus.util

object GameDialog {
  /** The text without its `#{...}` directives (colours and the like). */
  def stripTextDirectives(text: String): String = text.replaceAll("#\\{[^}]*\\}", "")
}
