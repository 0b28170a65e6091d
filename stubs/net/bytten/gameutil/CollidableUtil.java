// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

import java.util.ArrayList;
import java.util.List;

/** Moves and scales collision shapes ({@link Rect2D}, {@link Poly2D}); always returns a new shape. */
public final class CollidableUtil {
    private CollidableUtil() {}

    public static Collidable2D translate(Collidable2D shape, Vec2D offset) {
        if (shape instanceof Rect2D) return ((Rect2D) shape).translate(offset);
        if (shape instanceof Poly2D) {
            List<Vec2D> pts = new ArrayList<>();
            for (Vec2D p : ((Poly2D) shape).getPoints()) pts.add(p.add(offset));
            return new Poly2D(pts);
        }
        throw new IllegalArgumentException("unknown shape: " + shape);
    }

    /** Scales the shape about the origin (for mob-relative bounds: about the mob). */
    public static Collidable2D scale(Collidable2D shape, double factor) {
        if (shape instanceof Rect2D) {
            Rect2D r = (Rect2D) shape;
            double x0 = r.x * factor, y0 = r.y * factor;
            double x1 = (r.x + r.w) * factor, y1 = (r.y + r.h) * factor;
            return new Rect2D(Math.min(x0, x1), Math.min(y0, y1),
                Math.abs(x1 - x0), Math.abs(y1 - y0));
        }
        if (shape instanceof Poly2D) {
            List<Vec2D> pts = new ArrayList<>();
            for (Vec2D p : ((Poly2D) shape).getPoints()) pts.add(p.multiply(factor));
            return new Poly2D(pts);
        }
        throw new IllegalArgumentException("unknown shape: " + shape);
    }
}
