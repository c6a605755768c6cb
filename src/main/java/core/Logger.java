/*
 * Each logging method hands its arguments unchanged to the Log2 method of the same name; getLog
 * and getLogText both read Log2's buffer as text.
 */
package core;

import app.config2.Log2;

/**
 * The program's log under another name; everything goes to {@link Log2}.
 */
public final class Logger {
    /**
     * Private, so the class only holds static methods and is never instantiated.
     */
    private Logger() {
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

    /**
     * The args array goes on as the same varargs, so how it fills the format is up to Log2.
     */
    public static void info(String tag, String format, Object... args) {
        Log2.info(tag, format, args);
    }

    public static void i(String message) {
        Log2.i(message);
    }

    public static void i(String tag, String message) {
        Log2.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log2.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log2.debug(tag, message);
    }

    public static void warn(String message) {
        Log2.warn(message);
    }

    public static void warning(String message) {
        Log2.warning(message);
    }

    public static void warning(String message, String details) {
        Log2.warning(message, details);
    }

    public static void error(String message) {
        Log2.error(message);
    }

    public static void error(String message, String details) {
        Log2.error(message, details);
    }

    public static void severe(String message) {
        Log2.severe(message);
    }

    public static void report(String title, String details) {
        Log2.report(title, details);
    }

    public static void logException(Throwable e) {
        Log2.logException(e);
    }

    /** The recent log lines. */
    public static String getLog() {
        // Takes the buffer's text as it stands at the call; lines logged later do not change the
        // returned string.
        return Log2.buffer.toString();
    }

    /**
     * Gives the same text as getLog.
     */
    public static String getLogText() {
        return Log2.buffer.toString();
    }
}
