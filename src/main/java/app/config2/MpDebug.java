package app.config2;

/**
 * Developer switches of the background workers; off in a normal run.
 */
public final class MpDebug {
    /** Show a toast when the rain check runs. */
    public static boolean rainToast = false;
    /** Development run: the workers log more and skip their time checks. */
    public static boolean development = false;

    private MpDebug() {
    }
}
