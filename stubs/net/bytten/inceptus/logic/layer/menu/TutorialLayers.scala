/* Stand-in for the engine's tutorial overlays (movement, map, action controls): each is shown for a
 * frame, "[layer] Name", as nothing is drawn. */
package net.bytten.inceptus.logic.layer.menu

import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.logic.layer.OverlayLayer

class MovementTutorialLayer(engine: GameEngine) extends OverlayLayer(engine)
class MapTutorialLayer(engine: GameEngine) extends OverlayLayer(engine)
class ActionTutorialLayer(engine: GameEngine) extends OverlayLayer(engine)
