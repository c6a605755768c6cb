/*
 * Tests whether a point lies inside a polygon, given as a flat x,y array, by even-odd ray casting.
 */
package app.geometry;

public class PolygonUtils {
    static public boolean isInsidePolygon(double x, double y, double[] polygon) {
        int n = (int)(polygon.length / 2f);
        int j = n - 1;
        boolean result = false;
        for (int i = 0; i < n; i++) {
            // The edge from j to i counts only when one end is strictly below y and the other at
            // or above it, so a shared vertex counts once. Its crossing must also lie left of x;
            // each such crossing flips the result.
            if ((polygon[i * 2 + 1] < y && polygon[j * 2 + 1] >= y
                    || polygon[j * 2 + 1] < y && polygon[i * 2 + 1] >= y) &&
                (polygon[i * 2] <= x || polygon[j * 2] <= x)) {
                if (polygon[i * 2] + (y - polygon[i * 2 + 1]) / (polygon[j * 2 + 1] - polygon[i * 2 + 1]) * (polygon[j * 2] - polygon[i * 2]) < x) {
                    result = !result;
                }
            }
            j = i;
        }
        return result;
    }
};
