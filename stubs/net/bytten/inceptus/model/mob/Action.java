/* Stand-in for the engine's mob action: a name and the area it covers. */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Rect2D;

public class Action {
    public final String name;
    public final Rect2D bounds;

    public Action(String name, Rect2D bounds) {
        this.name = name;
        this.bounds = bounds;
    }
}
