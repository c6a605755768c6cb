package core;

import app.config2.Log2;

/**
 * Log and time scale for the landscape engine's parts.
 */
public final class Engine {
    /** Animation time scale: 1 is real time, larger values slow the animations down. */
    public static float timeScale = 1f;

    private Engine() {
    }

    public static void logError(String message) {
        Log2.error(message);
    }

    public static void logWarning(String message) {
        Log2.warning(message);
    }
}
