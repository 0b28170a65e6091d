/* Stand-in for the engine's animation kinds of a sprite. */
package net.bytten.inceptus.view;

public interface ITweakable {
    enum AnimKind { WALK, STILL, LOOP, FORWARDS, NONE, RANDOM, REVERSE, END }
}
