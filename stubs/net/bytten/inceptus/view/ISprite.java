/* Stand-in for the engine's sprite: nothing is drawn here, so a sprite is a blank placeholder. */
package net.bytten.inceptus.view;

public interface ISprite {
    /** Nothing is drawn here. */
    default void draw() {}

    ISprite BLANK = new ISprite() {};
}
