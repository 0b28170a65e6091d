/* Stand-in for the engine's collectibles: how many of each kind the player owns. */
package net.bytten.inceptus.player;

import java.util.EnumMap;
import java.util.Map;
import net.bytten.inceptus.GameEngine;

public class Collectibles {
    public enum Kind { METEOR }

    private final GameEngine engine;
    private final Map<Kind, Integer> owned = new EnumMap<>(Kind.class);

    public Collectibles(GameEngine engine) { this.engine = engine; }

    public int getOwned(Kind k) { return owned.getOrDefault(k, 0); }

    public void setOwned(Kind k, int n) {
        owned.put(k, n);
        engine.print("collectibles", k + "=" + n);
    }

    public String describe() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Kind, Integer> e : owned.entrySet()) b.append(" ").append(e.getKey()).append("=").append(e.getValue());
        return b.toString();
    }
}
