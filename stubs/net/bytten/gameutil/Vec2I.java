// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/**
 * Immutable 2D integer vector, mostly tile coordinates (x east, y south).
 * Value equality, so it works as a map key and with ==.
 */
public final class Vec2I implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public final int x, y;

    public Vec2I(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2I add(int dx, int dy) { return new Vec2I(x + dx, y + dy); }

    /** One step in the given direction (O adds nothing). */
    public Vec2I add(Direction d) { return new Vec2I(x + d.x, y + d.y); }

    public Vec2I subtract(Vec2I o) { return new Vec2I(x - o.x, y - o.y); }

    public boolean isZero() { return x == 0 && y == 0; }

    public Vec2D toVec2D() { return new Vec2D(x, y); }

    /** Same rule as {@link Vec2D#nearestCardinalDirection()}. */
    public Direction nearestCardinalDirection() {
        return Direction.nearestCardinal(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec2I)) return false;
        Vec2I v = (Vec2I) o;
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() { return 31 * x + y; }

    @Override
    public String toString() { return "(" + x + ", " + y + ")"; }
}
