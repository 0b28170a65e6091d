// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/**
 * A 2D shape that takes part in collision tests: a {@link Rect2D} or a {@link Poly2D}.
 * Used by mob bounds/actions, {@link CollidableUtil} and algorithms.Collision2D.
 * Serializable so that game objects holding shapes can be copied with SerialClone.
 */
public interface Collidable2D extends java.io.Serializable {
}
