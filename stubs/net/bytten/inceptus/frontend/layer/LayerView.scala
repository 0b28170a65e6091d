/* Stand-in for the engine's view of a layer (the drawing side); nothing is drawn here. */
package net.bytten.inceptus.frontend.layer

class LayerView[L]
