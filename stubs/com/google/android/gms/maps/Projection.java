// Stand-in for Projection of Google Maps (not served here): converts between screen pixels of the
// map view and geographic points, in the Web Mercator projection with 256-pixel tiles that map
// tiles use, for the camera at the time the projection was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int TILE_SIZE = 256;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.worldSize = TILE_SIZE * Math.pow(2, zoom);
        this.centerX = worldX(target.longitude, worldSize);
        this.centerY = worldY(target.latitude, worldSize);
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    static LatLng fromWorld(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /** World pixel x of the view's left edge. */
    double left() {
        return centerX - width / 2.0;
    }

    /** World pixel y of the view's top edge. */
    double top() {
        return centerY - height / 2.0;
    }

    double worldSize() {
        return worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double y = Math.max(0, Math.min(worldSize, top() + point.y));
        return fromWorld(left() + point.x, y, worldSize);
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude, worldSize) - left();
        // Of the copies of the world side by side, the one nearest the centre is meant.
        double centre = width / 2.0;
        while (x - centre > worldSize / 2) {
            x -= worldSize;
        }
        while (centre - x > worldSize / 2) {
            x += worldSize;
        }
        double y = worldY(location.latitude, worldSize) - top();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, farLeft.longitude),
                new LatLng(farRight.latitude, nearRight.longitude));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
