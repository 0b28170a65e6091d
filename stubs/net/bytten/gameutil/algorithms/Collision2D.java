// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil.algorithms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.bytten.gameutil.Collidable2D;
import net.bytten.gameutil.Poly2D;
import net.bytten.gameutil.Rect2D;
import net.bytten.gameutil.Vec2D;

/** Overlap test between two collision shapes (separating axis theorem on convex hulls). */
public final class Collision2D {
    private Collision2D() {}

    /**
     * Returns null if the shapes do not overlap (touching edges do not count). Otherwise returns
     * the shortest vector by which {@code a} must move to stop overlapping {@code b}.
     */
    public static Vec2D collide(Collidable2D a, Collidable2D b) {
        if (a == null || b == null) return null;
        List<Vec2D> pa = hull(corners(a)), pb = hull(corners(b));
        if (pa.isEmpty() || pb.isEmpty()) return null;
        List<Vec2D> axes = new ArrayList<>();
        addAxes(pa, axes);
        addAxes(pb, axes);
        double best = Double.POSITIVE_INFINITY;
        Vec2D bestAxis = null;
        for (Vec2D axis : axes) {
            double[] ra = project(pa, axis), rb = project(pb, axis);
            double overlap = Math.min(ra[1], rb[1]) - Math.max(ra[0], rb[0]);
            if (overlap <= 0) return null;
            if (overlap < best) {
                best = overlap;
                // push a away from b along this axis
                double ca = (ra[0] + ra[1]) / 2, cb = (rb[0] + rb[1]) / 2;
                bestAxis = ca < cb ? axis.multiply(-1) : axis;
            }
        }
        if (bestAxis == null) {
            // both shapes are single points: they collide only if they are the same point
            return pa.get(0).equals(pb.get(0)) ? Vec2D.ZERO : null;
        }
        return bestAxis.multiply(best);
    }

    private static List<Vec2D> corners(Collidable2D s) {
        List<Vec2D> pts = new ArrayList<>();
        if (s instanceof Rect2D) {
            Rect2D r = (Rect2D) s;
            pts.add(new Vec2D(r.x, r.y));
            pts.add(new Vec2D(r.x + r.w, r.y));
            pts.add(new Vec2D(r.x + r.w, r.y + r.h));
            pts.add(new Vec2D(r.x, r.y + r.h));
        } else if (s instanceof Poly2D) {
            pts.addAll(((Poly2D) s).getPoints());
        } else {
            throw new IllegalArgumentException("unknown shape: " + s);
        }
        return pts;
    }

    /** Convex hull (monotone chain), counter-clockwise in maths orientation, no repeats. */
    private static List<Vec2D> hull(List<Vec2D> pts) {
        List<Vec2D> p = new ArrayList<>(pts);
        p.sort(Comparator.<Vec2D>comparingDouble(v -> v.x).thenComparingDouble(v -> v.y));
        if (p.size() < 3) return p;
        Vec2D[] h = new Vec2D[2 * p.size()];
        int k = 0;
        for (Vec2D v : p) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], v) <= 0) k--;
            h[k++] = v;
        }
        for (int i = p.size() - 2, t = k + 1; i >= 0; i--) {
            Vec2D v = p.get(i);
            while (k >= t && cross(h[k - 2], h[k - 1], v) <= 0) k--;
            h[k++] = v;
        }
        List<Vec2D> out = new ArrayList<>();
        for (int i = 0; i < k - 1; i++) out.add(h[i]);
        return out;
    }

    private static double cross(Vec2D o, Vec2D a, Vec2D b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static void addAxes(List<Vec2D> poly, List<Vec2D> axes) {
        int n = poly.size();
        if (n == 1) return;
        for (int i = 0; i < n; i++) {
            Vec2D e = poly.get((i + 1) % n).subtract(poly.get(i));
            Vec2D normal = new Vec2D(-e.y, e.x).unit();
            if (!normal.equals(Vec2D.ZERO)) axes.add(normal);
            if (n == 2) {
                // a segment also needs its own direction as an axis
                if (!normal.equals(Vec2D.ZERO)) axes.add(e.unit());
                break;
            }
        }
    }

    private static double[] project(List<Vec2D> poly, Vec2D axis) {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Vec2D v : poly) {
            double d = v.dot(axis);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new double[] { min, max };
    }
}
