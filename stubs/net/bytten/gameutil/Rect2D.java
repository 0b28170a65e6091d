// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

import java.util.List;

/** Immutable axis-aligned rectangle: top-left corner (x, y), width w, height h. */
public final class Rect2D implements Collidable2D {
    private static final long serialVersionUID = 1L;

    public final double x, y, w, h;

    public Rect2D(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** The smallest rectangle enclosing the shape (a Rect2D or the points of a Poly2D). */
    public static Rect2D boundBox(Collidable2D shape) {
        if (shape instanceof Rect2D) return (Rect2D) shape;
        if (shape instanceof Poly2D) {
            List<Vec2D> pts = ((Poly2D) shape).getPoints();
            if (pts.isEmpty()) return new Rect2D(0, 0, 0, 0);
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (Vec2D p : pts) {
                minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
            }
            return new Rect2D(minX, minY, maxX - minX, maxY - minY);
        }
        throw new IllegalArgumentException("unknown shape: " + shape);
    }

    public Vec2D center() { return new Vec2D(x + w / 2, y + h / 2); }

    public double area() { return w * h; }

    /** This rectangle moved by {@code offset}. */
    public Rect2D translate(Vec2D offset) { return new Rect2D(x + offset.x, y + offset.y, w, h); }

    /** The overlap of the two rectangles; zero width/height when they do not overlap. */
    public Rect2D intersect(Rect2D o) {
        double l = Math.max(x, o.x), t = Math.max(y, o.y);
        double r = Math.min(x + w, o.x + o.w), b = Math.min(y + h, o.y + o.h);
        return new Rect2D(l, t, Math.max(0, r - l), Math.max(0, b - t));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect2D)) return false;
        Rect2D r = (Rect2D) o;
        return Double.compare(x, r.x) == 0 && Double.compare(y, r.y) == 0
            && Double.compare(w, r.w) == 0 && Double.compare(h, r.h) == 0;
    }

    @Override
    public int hashCode() {
        return ((Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(w)) * 31
            + Double.hashCode(h);
    }

    @Override
    public String toString() { return "Rect2D(" + x + ", " + y + ", " + w + ", " + h + ")"; }
}
