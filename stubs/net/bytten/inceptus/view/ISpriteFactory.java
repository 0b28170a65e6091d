/* Stand-in for the engine's sprite factory (the drawing side); nothing is drawn here. */
package net.bytten.inceptus.view;

public interface ISpriteFactory {}
