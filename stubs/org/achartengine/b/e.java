package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's XY chart series (scrambled names kept as the code calls them): a
 * titled list of (x, y) points.
 */
public class e {
    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public e(String title) {
        this.title = title;
    }

    /** Appends the point (x, 0). */
    public void a(double x) {
        points.add(new double[] {x, 0});
    }

    /** Inserts the point (x, y) at index. */
    public void a(int index, double x, double y) {
        points.add(index, new double[] {x, y});
    }

    /** Removes the point at index. */
    public void a(int index) {
        points.remove(index);
    }

    /** The y value of the point at index. */
    public double b(int index) {
        return points.get(index)[1];
    }

    @Override
    public String toString() {
        return title;
    }
}
