package app.runtime;

/**
 * Modes of the running process.
 */
public final class RuntimeFlags {
    /**
     * Safe mode: the app runs without optional parts (ads); set when the previous start crashed.
     */
    public static boolean isSafeMode = false;

    private RuntimeFlags() {
    }
}
