/*
 * Wraps a flat array of alternating x and y values as a polygon. getBounds builds the axis-aligned
 * bounding box once and caches it. containsPoint passes the same array to PolygonUtils for an
 * even-odd inside test.
 */
package app.geometry;

import rs.lib.mp.pixi.Rectangle;

public class Polygon {
    private Rectangle bounds = null;
    public double[] points = null;

    public Polygon(double[] points) {
        this.points = points;
    }

    /**
     * Returns null when points has fewer than two values, and a trailing odd value is ignored. The
     * box is computed once and kept, so later edits to points are not seen. Example, points {0,0,
     * 4,-2, 1,3}: (0,0) starts a zero-size box; (4,-2) sets top -2, height 2, width 4; (1,3)
     * raises height to 5.
     */
    public Rectangle getBounds() {
        if (bounds == null) {
            int n = (int) (points.length / 2f);
            for (int i = 0; i < n; i++) {
                double x = points[i * 2];
                double y = points[i * 2 + 1];
                if (bounds == null) {
                    bounds = new Rectangle((float)x, (float)y, 0, 0);
                }
                else {
                    if (x < bounds.getLeft()) {
                        bounds.setWidth((float) (bounds.getWidth() + bounds.getLeft() - x));
                        bounds.setLeft((float)x);
                    }
                    if (y < bounds.getTop()) {
                        bounds.setHeight((float) (bounds.getHeight() + bounds.getTop() - y));
                        bounds.setTop((float)y);
                    }
                    if (x > bounds.getLeft() + bounds.getWidth())
                        bounds.setWidth((float) (x - bounds.getLeft()));
                    if (y > bounds.getTop() + bounds.getHeight())
                        bounds.setHeight((float) (y - bounds.getTop()));
                }
            }
        }
        return bounds;
    }

    public boolean containsPoint(double x, double y) {
        return PolygonUtils.isInsidePolygon(x, y, points);
    }
}
