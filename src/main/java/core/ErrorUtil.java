package core;

import app.config2.Log2;

public final class ErrorUtil {
    private ErrorUtil() {
    }

    /** The throwable with its stack trace, for logs and error texts. */
    public static String describe(Throwable e) {
        return Log2.getStackTrace(e);
    }
}
