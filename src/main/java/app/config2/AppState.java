/*
 * Process-wide static state: an enabled flag that starts false, a label set by the static block,
 * and a singleton instance.
 */
package app.config2;

public final class AppState {
    public static final AppState INSTANCE;
    public static boolean enabled;

    public static String label;

    private AppState() {
    }

    static {
        AppState instance = new AppState();
        INSTANCE = instance;
        label = "";
    }
}
