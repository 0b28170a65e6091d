// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/**
 * Compass directions in screen coordinates (y grows south), plus O for "no direction".
 * x and y are the unit step of the direction.
 */
public enum Direction {
    N(0, -1), E(1, 0), S(0, 1), W(-1, 0), O(0, 0);

    /** The four real directions, clockwise from north. */
    public static final Direction[] CARDINALS = { N, E, S, W };

    public final int x, y;

    Direction(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2D toVec2D() { return new Vec2D(x, y); }

    /** N<->S, E<->W; O stays O. */
    public Direction opposite() {
        switch (this) {
            case N: return S;
            case S: return N;
            case E: return W;
            case W: return E;
            default: return O;
        }
    }

    /** Shared by Vec2D and Vec2I: horizontal wins ties, zero gives O. */
    static Direction nearestCardinal(double dx, double dy) {
        if (dx == 0 && dy == 0) return O;
        if (Math.abs(dx) >= Math.abs(dy)) return dx > 0 ? E : W;
        return dy > 0 ? S : N;
    }
}
