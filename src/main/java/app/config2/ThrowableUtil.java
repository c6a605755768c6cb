package app.config2;

public final class ThrowableUtil {
    private ThrowableUtil() {
    }

    /** The throwable with its stack trace, as printStackTrace writes it. */
    public static String getStackTraceString(Throwable e) {
        return Log2.getStackTrace(e);
    }
}
