/* Stand-in for the engine's WORLD persistence (world-wide vars such as dungeon blueprints). */
package net.bytten.inceptus.persist;

import net.bytten.inceptus.IWorld;

public class WorldPersist extends Persist {
    public WorldPersist(Kind kind, IWorld world) { super(kind, world); }
}
