/* Stand-in for the engine's sprite maker: what can make the sprite a menu or the scene shows. */
package net.bytten.inceptus.model.mob;

import net.bytten.inceptus.view.ISprite;
import net.bytten.inceptus.view.ISpriteFactory;

public interface ISpriter {
    ISprite createSprite(ISpriteFactory sf);
}
