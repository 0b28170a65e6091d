// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable polygon given by its corner points. Collision tests treat it as the convex
 * hull of the points, so the point order does not matter.
 */
public final class Poly2D implements Collidable2D {
    private static final long serialVersionUID = 1L;

    private final List<Vec2D> points;

    public Poly2D(List<Vec2D> points) {
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    /** The corner points, as given. */
    public List<Vec2D> getPoints() { return points; }

    @Override
    public String toString() { return "Poly2D" + points; }
}
