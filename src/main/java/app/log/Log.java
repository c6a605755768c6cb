/*
 * Forwards each logging call to Log2, so this name and Log2 write the same output; the static
 * flags are plain shared fields that no method here reads.
 */
package app.log;

import app.config2.Log2;

/**
 * The program's log under a shorter name; everything goes to {@link Log2}.
 */
public final class Log {
    /** Log output is on (a developer switch for extra output). */
    public static boolean enabled = false;
    public static boolean isDebug = false;
    public static boolean verbose = false;
    public static boolean testMode = false;
    /** Animation slow-down for debugging: 1 is real time. */
    public static float slowdownFactor = 1f;

    /**
     * Private so the class is used only through its static members.
     */
    private Log() {
    }

    public static void log(String message) {
        Log2.log(message);
    }

    public static void log(String tag, String message) {
        Log2.log(tag, message);
    }

    public static void info(String message) {
        Log2.info(message);
    }

    public static void info(String tag, String message) {
        Log2.info(tag, message);
    }

    public static void i(String message) {
        Log2.i(message);
    }

    public static void debug(String message) {
        Log2.debug(message);
    }

    public static void debug(String tag, String message) {
        Log2.debug(tag, message);
    }

    /**
     * The format and arguments pass through untouched; any formatting happens inside Log2.
     */
    public static void debug(String tag, String format, Object... args) {
        Log2.debug(tag, format, args);
    }

    public static void d(String message) {
        Log2.d(message);
    }

    /**
     * Unlike d(message), which calls Log2.d, this overload ends in Log2.debug, the same as
     * debug(tag, format, args).
     */
    public static void d(String tag, String format, Object... args) {
        Log2.debug(tag, format, args);
    }

    public static void warn(String message) {
        Log2.warn(message);
    }

    public static void warning(String message) {
        Log2.warning(message);
    }

    /**
     * Same target as warn; warning calls the separate Log2.warning.
     */
    public static void w(String message) {
        Log2.warn(message);
    }

    public static void error(String message) {
        Log2.error(message);
    }

    public static void logException(Throwable e) {
        Log2.logException(e);
    }

    /**
     * The same pass-through as FormattedLog.logFormat, for Java callers.
     */
    public static void logFormat(String tag, String format, Object... args) {
        Log2.logFormat(tag, format, args);
    }
}
