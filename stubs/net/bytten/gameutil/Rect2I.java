// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

/**
 * Immutable integer rectangle: top-left (x, y), width w, height h.
 * right and bottom are exclusive (x + w, y + h).
 */
public final class Rect2I implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public final int x, y, w, h;

    public Rect2I(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int right() { return x + w; }

    public int bottom() { return y + h; }

    /** True if x <= p.x < right and y <= p.y < bottom. */
    public boolean contains(Vec2I p) {
        return p.x >= x && p.x < x + w && p.y >= y && p.y < y + h;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect2I)) return false;
        Rect2I r = (Rect2I) o;
        return x == r.x && y == r.y && w == r.w && h == r.h;
    }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + w) * 31 + h; }

    @Override
    public String toString() { return "Rect2I(" + x + ", " + y + ", " + w + ", " + h + ")"; }
}
