/*
 * Holds global timing values; the static block sets each of the three intervals to 10000 ms.
 */
package app.state;

public final class Timeouts {
    public static long lastUpdate;
    public static long updateIntervalMs;

    static {
        new Timeouts();
        updateIntervalMs = 10000;
        // This is legal before the declaration below, and the value holds because that field has
        // no initializer.
        saveIntervalMs = 10000;
        checkIntervalMs = 10000;
    }

    private Timeouts() {}

    public static long saveIntervalMs;

    public static long checkIntervalMs;
}
