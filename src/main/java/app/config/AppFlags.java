/*
 * Holds one global mutable enabled flag; outside code cannot instantiate the class.
 */
package app.config;

public final class AppFlags {
    public static boolean enabled;

    private AppFlags() {
    }

    static {
        AppFlags ref = new AppFlags();
        StoreType storeType = StoreType.PLAY_STORE;
    }
}
