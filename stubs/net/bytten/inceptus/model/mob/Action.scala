/* Stand-in for the engine's mob action: a kind (e.g. a tool), its config and its direction. */
package net.bytten.inceptus.model.mob

import net.bytten.gameutil.Direction
import net.bytten.json.JSON

class Action(val kind: String, val config: JSON, val direction: Direction)
