/*
 * Builds a full-screen menu with one item for each non-silent music track, and choosing an item
 * switches the scene's music to that track. The script pushes the menu layer onto the engine and
 * then waits with waitUntilTop().
 */
package scripts

import scala.collection.JavaConverters._
import net.bytten.inceptus.frontend.sound.MusicConfigRegistry
import net.bytten.inceptus.logic.layer.menu.Menu
import net.bytten.inceptus.logic.layer.menu.MenuItem
import net.bytten.inceptus.logic.layer.menu.MenuLayer
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.scripting.AdvancedScript
import assets.Assets

class SoundTest extends AdvancedScript[Block] {

  def run() = {

    val menu = new Menu("Sound Test")

    val musicReg = Assets.getInstance().getRegistry(classOf[MusicConfigRegistry])
    
    // The index counts only non-silent tracks, so labels are numbered from 00; with three such
    // tracks the items read 00, 01 and 02.
    musicReg.assets.asScala.filter(!_.isSilent).zipWithIndex.foreach( track =>
      menu.add(new MenuItem("%02d %s".format(track._2, track._1.getName()),
          new MenuItem.IListener() {
            override def onChoose(item:MenuItem) =
              getScene().setMusic(track._1.id)
          })) )
    // Pads the menu with "--" items that play "silence" until it has seven entries, then adds
    // Cancel. Three tracks give four pads and eight items in all; seven or more tracks get no
    // padding.
    while (menu.size < 7)
      menu.add(new MenuItem("--",
        new MenuItem.IListener() {
          override def onChoose(item:MenuItem) =
            getScene().setMusic("silence")
        }))
    menu.add(new MenuItem("Cancel",null))

    val ml = new MenuLayer(getEngine(), menu, MenuLayer.BLACK_ON_WHITE)
    ml.setPosition(MenuLayer.Position.FULLSCREEN)
    getEngine().pushLayer(ml)

    waitUntilTop()
  }
}
