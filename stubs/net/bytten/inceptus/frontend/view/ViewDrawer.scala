/* Stand-in for the engine's view service (what draws the game), written from the scripts' calls:
 * nothing is drawn. */
package net.bytten.inceptus.frontend.view

class ViewDrawer
