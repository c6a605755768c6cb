/*
 * Converts between geographic coordinates and integer screen points, in both directions, for a
 * map.
 */
package app.map2;

public interface MapProjection {
    ScreenPoint toScreenLocation(LatLng latLng);

    LatLng fromScreenLocation(ScreenPoint point);
}
