/* Stand-in for the engine's input keys, written from the scripts' calls: the keys a layer receives. */
package net.bytten.inceptus.util;

public enum Key {
    UP, DOWN, CONFIRM, CANCEL, PAUSE1, ACTION_X, ACTION_Y, ACTION_B,
    /** The game keys a player holds down (the controls). */
    LEFT, RIGHT, ACTION_SWORD, ACTION_SHIELD;

    public boolean isUp() { return this == UP; }
    public boolean isDown() { return this == DOWN; }
    public boolean isConfirm() { return this == CONFIRM; }
    public boolean isCancel() { return this == CANCEL; }
}
