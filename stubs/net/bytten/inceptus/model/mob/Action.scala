/* Stand-in for the engine's mob action: an attack a mob makes (its id and whatever the caller
 * gives: bounds, direction, config). */
package net.bytten.inceptus.model.mob

class Action(val id: String, val args: Any*)
