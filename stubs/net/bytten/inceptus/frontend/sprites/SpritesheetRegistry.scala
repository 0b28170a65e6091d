/* Stand-in for the engine's sprite sheets: no art, so every sheet's sprite is a blank placeholder. */
package net.bytten.inceptus.frontend.sprites

import net.bytten.gameutil.Direction
import net.bytten.inceptus.view.ISprite

class Spritesheet(val name: String) {
  def getSprite(row: Int, frame: Int, dir: Direction): ISprite = ISprite.BLANK
}

class SpritesheetRegistry {
  def get(name: String): Spritesheet = new Spritesheet(name)
}
