// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/**
 * Immutable 2D vector of doubles. Screen coordinates: x grows east, y grows south.
 * Every operation returns a new vector. (Scala's {@code Vec2D(x, y)} comes from package.scala.)
 */
public final class Vec2D implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public static final Vec2D ZERO = new Vec2D(0, 0);

    public final double x, y;

    public Vec2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The integer point as a vector (e.g. a tile's top-left corner). */
    public Vec2D(Vec2I v) {
        this(v.x, v.y);
    }

    public Vec2D add(Vec2D o) { return new Vec2D(x + o.x, y + o.y); }

    public Vec2D add(double dx, double dy) { return new Vec2D(x + dx, y + dy); }

    public Vec2D subtract(Vec2D o) { return new Vec2D(x - o.x, y - o.y); }

    public Vec2D multiply(double s) { return new Vec2D(x * s, y * s); }

    /** Component-wise product. */
    public Vec2D piecewiseMultiply(Vec2D o) { return new Vec2D(x * o.x, y * o.y); }

    public double dot(Vec2D o) { return x * o.x + y * o.y; }

    public double magnitude() { return Math.sqrt(x * x + y * y); }

    public double distanceTo(Vec2D o) { return Math.hypot(o.x - x, o.y - y); }

    /** Unit vector in the same direction; the zero vector stays zero. */
    public Vec2D unit() {
        double m = magnitude();
        return m == 0 ? ZERO : new Vec2D(x / m, y / m);
    }

    /**
     * Rotates by {@code angle} radians: (x cos a - y sin a, x sin a + y cos a).
     * With y pointing south this turns clockwise on screen.
     */
    public Vec2D rotate(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec2D(x * c - y * s, x * s + y * c);
    }

    /**
     * Signed angle in (-pi, pi] from this vector to {@code o}, so that
     * {@code this.rotate(this.angleTo(o))} points the same way as {@code o}.
     * 0 if either vector is zero.
     */
    public double angleTo(Vec2D o) {
        return Math.atan2(x * o.y - y * o.x, x * o.x + y * o.y);
    }

    /** The tile containing this point. */
    public Vec2I floor() {
        return new Vec2I((int) Math.floor(x), (int) Math.floor(y));
    }

    /** Nearest integer point; halves round up (towards +infinity). */
    public Vec2I round() {
        return new Vec2I((int) Math.floor(x + 0.5), (int) Math.floor(y + 0.5));
    }

    /**
     * N, E, S or W, whichever is closest to this vector's heading; O for the zero vector.
     * When |x| == |y| the horizontal direction wins.
     */
    public Direction nearestCardinalDirection() {
        return Direction.nearestCardinal(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec2D)) return false;
        Vec2D v = (Vec2D) o;
        return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
