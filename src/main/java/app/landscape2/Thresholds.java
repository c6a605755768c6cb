/*
 * Holds eight size values. getSizes returns the shared array itself, not a copy.
 */
package app.landscape2;

public final class Thresholds {
    public static final float[] sizes = new float[]{2000, 2000, 2500, 4000, 4000, 6000, 6000, 10000};

    public static final float[] getSizes() {
        return sizes;
    }

}
