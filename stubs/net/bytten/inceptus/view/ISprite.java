/* Stand-in for the engine's sprite: nothing is drawn here, so a sprite is a blank placeholder. */
package net.bytten.inceptus.view;

public interface ISprite {
    ISprite BLANK = new ISprite() {};
}
