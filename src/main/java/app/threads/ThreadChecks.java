/*
 * Throws IllegalStateException, naming the current thread, when called off the main thread,
 * including from threads without a looper.
 */
package app.threads;

import android.os.Looper;

/**
 * Checks of the calling thread.
 */
public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not the main thread, thread=" + Thread.currentThread().getName());
        }
    }
}
