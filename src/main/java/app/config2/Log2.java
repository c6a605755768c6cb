package app.config2;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * The program's log: every line goes to the Android log under one tag.
 * The last lines are also kept in memory ({@link #buffer}, {@link #DETAILS}) so that error
 * reports can carry the log that led to them.
 */
public class Log2 {
    public static final String TAG = "yo";

    /** Recent log lines, newest last; its toString() gives them one a line. */
    public static final LogBuffer buffer = new LogBuffer(200, 64 * 1024);

    /** The recent log, for messages that append "log..." to an error text. */
    public static final Object DETAILS = buffer;

    // Switches read by callers before they log.
    public static boolean enabled = true;
    public static boolean debug = false;
    public static boolean isDebug = false;
    public static boolean debugEnabled = false;
    public static boolean verbose = false;
    public static boolean silenced = false;
    public static boolean testMode = false;

    // Time scales of the animations: 1 is real time, larger values slow the animations down.
    public static float timeScale = 1f;
    public static float timeFactor = 1f;
    public static float g = 1f;
    public static float tickDivisor = 1f;
    public static double timeDivisor = 1.0;
    public static float speedFactor = 1f;
    public static float frameDivisor = 1f;
    // Unlike the scales above, larger values make the (garland) animation run faster.
    public static double timeSpeed = 1.0;

    // Rendering switches.
    public static boolean preserveEglContextOnPause = true;
    public static boolean deferSurfacePause = false;
    /** A forced stage size for tests; -1 = the real size. */
    public static int forcedWidth = -1;
    public static int forcedHeight = -1;

    /** The version code the app was installed with, -1 when unknown. */
    public static int installVersionCode = -1;

    // Thread and load counters, written by the loading tasks for their "too many threads" reports.
    public static volatile int runningThreads = 0;
    public static volatile int totalThreads = 0;
    public static volatile int runningThreadCount = 0;
    public static volatile int totalThreadCount = 0;
    public static volatile long pendingCount = 0;

    /**
     * Keeps the last lines written to the log, at most capacity lines and maxChars characters; a
     * longer line keeps its first maxChars characters.
     */
    public static final class LogBuffer {
        private final int capacity;
        private final int maxChars;
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private int chars;

        LogBuffer(int capacity, int maxChars) {
            this.capacity = capacity;
            this.maxChars = maxChars;
        }

        public synchronized void add(String line) {
            if (line.length() > maxChars) {
                line = line.substring(0, maxChars);
            }
            lines.addLast(line);
            chars += line.length();
            while (lines.size() > capacity || chars > maxChars) {
                chars -= lines.removeFirst().length();
            }
        }

        public synchronized void clear() {
            lines.clear();
            chars = 0;
        }

        @Override
        public synchronized String toString() {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    // --- writing ---

    private static void write(int priority, String tag, String message) {
        String text = String.valueOf(message);
        String line = tag == null ? text : tag + ": " + text;
        buffer.add(line);
        if (silenced && priority < Log.WARN) {
            return;
        }
        try {
            Log.println(priority, TAG, line);
        } catch (RuntimeException e) {
            // android.util.Log is not there outside Android (plain unit tests)
            System.out.println(line);
        }
    }

    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(Locale.US, format, args);
    }

    private static String join(String title, String details) {
        return title + "\n" + details;
    }

    // --- plain lines ---

    public static void log(String message) {
        write(Log.INFO, null, message);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void log(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void print(String message) {
        write(Log.INFO, null, message);
    }

    public static void print(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void printf(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void logWithTag(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logTag(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void logTagged(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logMessage(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logWithContext(String message, String context) {
        write(Log.INFO, null, message + ", " + context);
    }

    public static void logFormat(String format, Object... args) {
        write(Log.INFO, null, format(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void m(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void p(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    // --- info ---

    public static void info(String message) {
        write(Log.INFO, null, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void info(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void infoFormat(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void logInfo(String message) {
        write(Log.INFO, null, message);
    }

    public static void i(String message) {
        write(Log.INFO, null, message);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    public static void iFormat(String tag, String format, Object... args) {
        write(Log.INFO, tag, format(format, args));
    }

    // --- debug ---

    public static void debug(String message) {
        write(Log.DEBUG, null, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void debug(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format(format, args));
    }

    public static void debugFormat(String tag, String format, Object... args) {
        write(Log.DEBUG, tag, format(format, args));
    }

    public static void d(String message) {
        write(Log.DEBUG, null, message);
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void verbose(String message) {
        write(Log.VERBOSE, null, message);
    }

    public static void v(String tag, String format, Object... args) {
        write(Log.VERBOSE, tag, format(format, args));
    }

    public static void fine(String message, String details) {
        write(Log.DEBUG, null, join(message, details));
    }

    // --- warnings ---

    public static void warn(String message) {
        write(Log.WARN, null, message);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void warning(String message) {
        write(Log.WARN, null, message);
    }

    public static void warning(String message, String details) {
        write(Log.WARN, null, join(message, details));
    }

    public static void logWarning(String message) {
        write(Log.WARN, null, message);
    }

    public static void logWarning(String tag, String format, Object... args) {
        write(Log.WARN, tag, format(format, args));
    }

    public static void o(String message) {
        write(Log.WARN, null, message);
    }

    public static void t(String message) {
        write(Log.WARN, null, message);
    }

    // --- errors: written to the log and handed to the error reporter ---

    public static void error(String message) {
        write(Log.ERROR, null, message);
    }

    public static void error(String message, String details) {
        write(Log.ERROR, null, join(message, details));
    }

    public static void error(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    public static void e(String message) {
        write(Log.ERROR, null, message);
    }

    public static void e(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    public static void logError(String message) {
        write(Log.ERROR, null, message);
    }

    public static void logError(String message, String details) {
        write(Log.ERROR, null, join(message, details));
    }

    public static void logError(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    public static void severe(String message) {
        write(Log.ERROR, null, message);
    }

    public static void severe(String message, String details) {
        write(Log.ERROR, null, join(message, details));
    }

    public static void logException(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    public static void logException(String message, Throwable t) {
        write(Log.ERROR, null, message + "\n" + getStackTrace(t));
    }

    public static void exception(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    /** Logs a message as an error with the stack where it was raised. */
    public static void exception(String message) {
        exception(new RuntimeException(message));
    }

    public static void reportException(Throwable t) {
        write(Log.ERROR, null, getStackTrace(t));
    }

    /** Logs an event that needs attention: a title and its details. */
    public static void report(String title, String details) {
        write(Log.ERROR, null, join(title, details));
    }

    public static void reportError(String title, String details) {
        write(Log.ERROR, null, join(title, details));
    }

    public static void event(String title, String details) {
        write(Log.WARN, null, join(title, details));
    }

    // --- stack traces ---

    /** The throwable with its stack trace, as printStackTrace writes it. */
    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static String getStackTraceString(Throwable t) {
        return getStackTrace(t);
    }

    public static String formatThrowable(Throwable t) {
        return getStackTrace(t);
    }

    public static String formatStackTrace(Throwable t) {
        return getStackTrace(t);
    }

    public static String describe(Throwable t) {
        return getStackTrace(t);
    }

    /**
     * The frames of a stack, one a line. With skipLogFrames the frames of the logging code
     * itself (this class) are left out.
     */
    public static String stackTrace(StackTraceElement[] stack, boolean skipLogFrames) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : stack) {
            if (skipLogFrames && Log2.class.getName().equals(element.getClassName())) {
                continue;
            }
            sb.append("    at ").append(element).append('\n');
        }
        return sb.toString();
    }

    public static String stackTrace(Throwable t, boolean skipLogFrames) {
        return stackTrace(t.getStackTrace(), skipLogFrames);
    }
}
