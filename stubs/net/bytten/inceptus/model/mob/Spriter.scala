/* Stand-in for the engine's sprite animator: the sheet, row and animation settings a script sets
 * (no drawing). */
package net.bytten.inceptus.model.mob

class Spriter {
  var sheetName: String = null
  var sheetRow = 0
  var animationSlowness = 1
  def setSheetName(n: String): Unit = sheetName = n
  def setSheetRow(r: Int): Unit = sheetRow = r
  def getSheetRow: Int = sheetRow
  def setAnimationSlowness(s: Int): Unit = animationSlowness = s
  def setColors(colors: AnyRef): Unit = {}
}
