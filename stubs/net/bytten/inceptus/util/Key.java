/* Stand-in for the engine's input keys. */
package net.bytten.inceptus.util;

public enum Key { UP, DOWN, LEFT, RIGHT, ACTION, CANCEL }
